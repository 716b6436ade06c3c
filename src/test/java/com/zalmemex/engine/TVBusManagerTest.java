/*
 * Robolectric tests of TVBusManager that check results through the engine's answers. Each test
 * builds its own manager, loads the engine with prepareInit and usually calls start through play,
 * which pumps the main looper while start blocks. Outcomes are read from the manager's P2P log
 * lines (counted by logged), from SharedPreferences, from registered receivers and from the
 * unpacked library file. Some tests take the manager's listener from TVCore and call its callbacks
 * by hand with chosen JSON. Others clear that listener so the engine stays silent and a blocked
 * start must be ended another way.
 */
package com.zalmemex.engine;

import static android.os.Looper.getMainLooper;
import static com.zalmemex.engine.TVBusExample.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class TVBusManagerTest {

    private static final String ONE = "tvbus://one";
    private static final String TWO = "tvbus://two";

    /**
     * JUnit makes a new test instance for every test, so app is always the application Robolectric
     * set up for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric gives each test a new application (and quits its loopers after it), while getInstance()'s
     * manager outlives them all: so each test takes a manager of its own from the same private constructor.
     */
    private static TVBusManager newManager() throws Exception {
        Constructor<TVBusManager> constructor = TVBusManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Returns a manager whose engine has finished loading, because the first play blocks until a
     * URL comes back and fails the test if none does. That play already counts as one onStart in
     * the later log counts.
     */
    private TVBusManager initedManager() throws Exception {
        TVBusManager manager = newManager();
        manager.prepareInit(app);
        assertNotNull(play(manager, ONE));
        return manager;
    }

    /** How many of the manager's log lines start with text. */
    private static int logged(String text) {
        int count = 0;
        // Matches by prefix under the P2P tag, the tag LogUtil writes with, so a message's
        // variable tail, such as the link, is ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("P2P")) {
            if (item.msg.startsWith(text)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlike play, this returns while start is still blocked. It waits only until start has logged
     * its link, so callers can order several starts and then act on them. It never idles the main
     * looper, so the manager must already be inited.
     */
    private static FutureTask<String> startInBackground(TVBusManager manager, String link) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> manager.start(link));
        new Thread(task).start();
        while (logged("TVBusManager, start, link: " + link) == 0) {
            Thread.sleep(10);
        }
        return task;
    }

    /** The app, as its own application context, with the assets that assets hands out. */
    private Context withAssets(Supplier<AssetManager> assets) {
        // getApplicationContext is pointed back at the wrapper so that code asking for the
        // application context still gets the overridden assets, not the real application's. assets
        // is called again on every getAssets, so a test can hand out different assets per call.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets.get();
            }
        };
    }

    private File soFile() {
        // The library path the tests write to or check directly.
        return new File(app.getDir("vaci_libs", Context.MODE_PRIVATE), "libvaci_tvcore.so");
    }

    private String storedSpeed() {
        // null when no speed was ever stored; otherwise the text of a JSON object keyed by stream
        // address.
        return app.getSharedPreferences("stream_report", Context.MODE_PRIVATE).getString("k_tvbus_speed", null);
    }

    @Test
    public void prepareInitUnpacksBundledEngineRecordsItsVersionAndStartsIt() throws Exception {
        TVBusManager manager = newManager();
        manager.prepareInit(app);

        assertEquals("http://127.0.0.1:8902/tvbus%3A%2F%2Fone.m3u8", play(manager, ONE));
        assertTrue(soFile().length() > 0);
        assertEquals(7, app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).getInt("vaci_tvcore", -1));
        // onInited is logged exactly once, so this manager loads the engine only once.
        assertEquals(1, logged("TVBusManager, onInited: "));
    }

    @Test
    public void startGivesEachLinkItsUrlAndServesRepeatFromCache() throws Exception {
        TVBusManager manager = initedManager();
        // initedManager already played ONE, so this play is served from the cache and adds no
        // onStart. Worked count: ONE gives one start, TWO gives one, and the repeated TWO gives
        // none, so onStart totals 2.
        String one = play(manager, ONE);
        String two = play(manager, TWO);

        assertNotNull(two);
        assertNotEquals(one, two);
        assertEquals(two, play(manager, TWO));
        assertEquals(2, logged("TVBusManager, onStart: "));
    }

    @Test
    public void stopBroadcastStopsEngineAndClearsCache() throws Exception {
        TVBusManager manager = initedManager();
        String one = play(manager, ONE);

        // The receiver for this action runs on the main looper, so idle is needed before the stop
        // takes effect.
        app.sendBroadcast(new Intent("com.dsj.tv.stoptvbus"));
        shadowOf(getMainLooper()).idle();

        // The URL is the same, yet onStart is now logged twice (once in initedManager, once here),
        // so after the stop ONE was started anew rather than served from the cache.
        assertEquals(one, play(manager, ONE));
        assertEquals(1, logged("TVBusManager, onStop: "));
        assertEquals(2, logged("TVBusManager, onStart: "));
    }

    @Test
    public void shutDownUnregistersReceiverAndQuitsEngine() throws Exception {
        TVBusManager manager = initedManager();
        // After initedManager exactly one receiver is registered, and shutDown is expected to
        // remove it.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        manager.shutDown();

        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // onQuit comes from the engine's thread after shutDown returns, so the log is polled for
        // up to about a second.
        for (int i = 0; i < 100 && logged("TVBusManager, onQuit: ") == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, logged("TVBusManager, onQuit: "));
    }

    @Test
    public void firstSegmentRateIsStoredForTheStream() throws Exception {
        initedManager();
        // This is the listener the manager registered with the engine; calling it directly plays
        // the engine's part.
        TVListener engine = TVCore.getInstance().getTVListener();

        engine.onStart("{\"address\":\"tvbus://live\"}");
        engine.onPrepared("{\"hls\":\"http://h\",\"first_seg_dl_rate\":\"250\"}");

        // The stored object is keyed by the address from the latest onStart.
        JSONObject stored = new JSONObject(storedSpeed());
        assertEquals(1, stored.length());
        assertEquals("250 kB/s", stored.getString("tvbus://live"));
    }

    @Test
    public void speedFallsBackToSizeOverTimeOncePerStream() throws Exception {
        initedManager();
        TVListener engine = TVCore.getInstance().getTVListener();

        engine.onStart("{\"address\":\"tvbus://a\"}");
        // A rate of 0 makes the speed come from size and time instead; 500000 over 2000 is
        // expected to show as 2.00 MB/s.
        engine.onPrepared("{\"hls\":\"http://h\",\"first_seg_dl_rate\":\"0\",\"first_seg_size\":\"500000\","
                + "\"first_seg_dl_time\":\"2000\"}");
        // A second onPrepared for the same stream leaves the first figure in place.
        engine.onPrepared("{\"hls\":\"http://h\",\"first_seg_dl_rate\":\"9\"}");
        assertEquals("2.00 MB/s", new JSONObject(storedSpeed()).getString("tvbus://a"));

        engine.onStart("{\"address\":\"tvbus://b\"}");
        engine.onPrepared("{\"hls\":\"http://h\",\"first_seg_dl_rate\":\"9\"}");
        // The new stream's figure replaces the whole stored object rather than adding a key, so
        // only b's entry remains. A rate of 9 shows with two decimals, unlike 250 above.
        JSONObject stored = new JSONObject(storedSpeed());
        assertEquals(1, stored.length());
        assertEquals("9.00 kB/s", stored.getString("tvbus://b"));
    }

    @Test
    public void speedWithoutUsableFiguresOrAddressStoresNothing() throws Exception {
        initedManager();
        TVListener engine = TVCore.getInstance().getTVListener();

        engine.onStart("{\"address\":\"tvbus://a\"}");
        // With no rate, size or time at all, nothing is stored.
        engine.onPrepared("{\"hls\":\"http://h\"}");
        // A rate of 0 with a time of 0 is expected to give no fallback figure either.
        engine.onPrepared("{\"hls\":\"http://h\",\"first_seg_dl_rate\":\"0\",\"first_seg_size\":\"500\","
                + "\"first_seg_dl_time\":\"0\"}");
        // An onStart without an address leaves no key to store under, so even a usable rate of 9
        // is dropped.
        engine.onStart("{}");
        engine.onPrepared("{\"hls\":\"http://h\",\"first_seg_dl_rate\":\"9\"}");

        assertNull(storedSpeed());
    }

    @Test
    public void startBeforePrepareInitReturnsNull() throws Exception {
        // Without prepareInit there is no engine to answer, and start is expected to give null.
        assertNull(newManager().start(ONE));
    }

    @Test
    public void loadingEndsWithoutInitWhenEngineIsMissingOrWontLoad() throws Exception {
        TVBusManager manager = newManager();
        // System assets lack the bundled engine, so nothing can be unpacked and no library file
        // appears.
        manager.prepareInit(withAssets(() -> Resources.getSystem().getAssets()));
        assertNull(play(manager, ONE));
        assertFalse(soFile().exists());

        // A file already at the library path is used as it stands (see
        // engineAlreadyUnpackedIsLoadedWithoutUnpacking), so this text is what gets loaded, and
        // loading fails.
        try (OutputStream os = new FileOutputStream(soFile())) {
            os.write("not a library".getBytes());
        }
        manager = newManager();
        manager.prepareInit(app);
        assertNull(play(manager, ONE));
        // onInited was never logged by either manager.
        assertEquals(0, logged("TVBusManager, onInited: "));
    }

    @Test
    public void versionFallsBackTo1WhenBundledJsonCantBeRead() throws Exception {
        // Once the engine is opened, the assets handed out lack the version JSON.
        int[] opened = {0};
        TVBusManager manager = newManager();
        // An int array is used because the lambda needs an effectively final holder. opened[0]++
        // == 0 holds only on the first call: call one sees 0 and gets app's assets, and later
        // calls see 1, 2 and so on and get the system's.
        manager.prepareInit(withAssets(() -> opened[0]++ == 0 ? app.getAssets() : Resources.getSystem().getAssets()));

        assertNotNull(play(manager, ONE));
        // Version 1 is stored instead of the bundled 7.
        assertEquals(1, app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).getInt("vaci_tvcore", -1));
    }

    @Test
    public void engineAlreadyUnpackedIsLoadedWithoutUnpacking() throws Exception {
        // Puts the bundled library where the manager looks before prepareInit runs.
        try (InputStream is = app.getAssets().open("vaci_tvcore/vaci_tvcore.so");
                OutputStream os = new FileOutputStream(soFile())) {
            is.transferTo(os);
        }
        TVBusManager manager = newManager();
        manager.prepareInit(app);

        assertNotNull(play(manager, ONE));
        SharedPreferences config = app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE);
        // No version key means the unpacking step, which records the version in the first test,
        // was skipped.
        assertFalse(config.contains("vaci_tvcore"));
    }

    @Test
    public void stopWakesWaitingStart() throws Exception {
        TVBusManager manager = initedManager();
        // With the listener cleared, TVCore's post drops every answer. start can then return only
        // through stop or its timeout, which is made long here.
        TVCore.getInstance().setTVListener(null);
        manager.setTimeout(60000);

        FutureTask<String> waiting = startInBackground(manager, TWO);
        // stop is repeated until the task ends, up to 100 tries 20 ms apart, so the test does not
        // depend on whether the first stop lands before start begins waiting.
        for (int i = 0; i < 100 && !waiting.isDone(); i++) {
            manager.stop();
            Thread.sleep(20);
        }
        // A start woken by stop yields no URL.
        assertNull(waiting.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void linkReplacedDuringWaitGivesNullAndIsNotCached() throws Exception {
        TVBusManager manager = initedManager();
        TVCore core = TVCore.getInstance();
        TVListener engine = core.getTVListener();
        core.setTVListener(null);
        manager.setTimeout(60000);

        // Both starts are left pending while the engine is silent, and the second link replaces
        // the first while it waits.
        FutureTask<String> replaced = startInBackground(manager, TWO);
        FutureTask<String> newer = startInBackground(manager, "tvbus://three");
        for (int i = 0; i < 100 && !(replaced.isDone() && newer.isDone()); i++) {
            // The engine's answer is fed by hand and repeated until both tasks end; it belongs to
            // three, the latest link.
            engine.onPrepared("{\"hls\":\"http://three\"}");
            Thread.sleep(20);
        }
        // The replaced start gets null rather than three's URL.
        assertNull(replaced.get(1, TimeUnit.SECONDS));
        assertEquals("http://three", newer.get(1, TimeUnit.SECONDS));

        core.setTVListener(engine);
        // With the listener back, TWO gets a URL of its own, which shows that three's URL was not
        // cached for it.
        String two = play(manager, TWO);
        assertNotNull(two);
        assertNotEquals("http://three", two);
    }
}
