/*
 * Loads a native core library once, through the app's library path or from a copy extracted out of
 * the assets, then registers a listener with TVCore and turns link strings into playable URLs.
 * prepareInit starts the load. Extraction runs on a private HandlerThread, initialization is
 * posted to the main looper, and finishLoading clears the loading flag and wakes threads parked on
 * LOADING_LOCK. start blocks its caller twice: first until initialization ends, then until the
 * listener's onPrepared publishes an "hls" URL on CRAWL_LOCK or the timeout passes. The last link
 * and URL are cached, and stop, the stop broadcast and shutDown clear that cache.
 */
package com.zalmemex.engine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.quatetec.p2p.utils.IOUtil;
import com.quatetec.p2p.utils.LogUtil;
import com.quatetec.p2p.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TVBusManager {
    
    /**
     * Created when the class is initialized, so the worker HandlerThread starts the first time the
     * class is used.
     */
    private static final TVBusManager INSTANCE = new TVBusManager();
    
    private static final String ACTION_CMD_STOP_TVBUS = "com.dsj.tv.stoptvbus";
    /**
     * MSG_START_INIT is handled only by MainHandler and MSG_START_EXTRACT only by WorkerHandler.
     */
    private static final int MSG_START_INIT = 0;
    private static final int MSG_START_EXTRACT = 1;
    /**
     * Milliseconds that start waits on LOADING_LOCK for initialization before returning null.
     */
    private static final long LOADING_TIMEOUT = 3000;
    /**
     * These parts build the file name "libvaci_tvcore.so" in the private lib dir, the asset path
     * "vaci_tvcore/vaci_tvcore.so" and the temp file "vaci_tvcore.tmp" in the cache dir.
     */
    private static final String LIB_DIR = "vaci_libs";
    private static final String LIB_PREFIX = "lib";
    private static final String LIB_NAME = "vaci_tvcore";
    private static final String LIB_SUFFIX = ".so";
    private static final String TMP_SUFFIX = ".tmp";
    static final String TAG = "TVBusManager";
    
    /** true: already init success */
    private final AtomicBoolean IS_INITED = new AtomicBoolean(false);
    /** true: is loading */
    private final AtomicBoolean IS_LOADING = new AtomicBoolean(false);
    /** so loading notify lock */
    private final Object LOADING_LOCK = new Object();
    
    /**
     * Application context, set by the first prepareInit that wins the loading flag; the listener
     * uses it for preferences and startInit uses it to register the receiver.
     */
    private Context mContext;
    /**
     * Stays null until startInit finds a TVCore instance; stop and destroy wrap their calls on it
     * in try blocks.
     */
    private TVCore mTVCore;
    /** so File */
    private File mSoFile;
    /** crawl timeout millis */
    private long mCrawlTimeout = 5000L;
    /** crawl lock */
    private final Object CRAWL_LOCK = new Object();
    /** crawl play link */
    private String mNowLink;
    /** crawl play url */
    private String mNowUrl;
    /** cache play link */
    private String mCacheLink;
    /** cache play url */
    private String mCacheUrl;
    
    /**
     * Assigned only after a successful core setup, so destroy checks it for null before
     * unregistering.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Callbacks from the core. onInited ends loading, onStart remembers the stream address, and
     * onPrepared publishes the URL and records a download speed once per stream.
     */
    private final TVListener mTVListener = new TVListener() {
        
        // Key under which saveSpeed stores the speed; it is empty until onStart parses one, and
        // saveSpeed skips when it is empty.
        private String address = "";
        private boolean speedSaved = false;
        private SharedPreferences mSharedPreferences;
        
        @Override
        public void onInfo(String json) {
        }
        
        @Override
        public void onInited(final String error) {
            LogUtil.printLog(TAG + ", onInited: " + error);
            // Set before finishLoading, so a start call woken by the notify sees the core as
            // initialized. The error string is only logged, so any reply counts as success.
            IS_INITED.set(true);
            finishLoading();
        }
        
        @Override
        public void onQuit(String json) {
            LogUtil.printLog(TAG + ", onQuit: " + json);
        }
        
        @Override
        public void onStart(String json) {
            LogUtil.printLog(TAG + ", onStart: " + json);
            // Reset first, so a missing or malformed JSON leaves an empty address and saveSpeed
            // stores nothing for this stream.
            address = "";
            speedSaved = false;
            try {
                address = new JSONObject(json).optString("address");
            } catch (Exception e) {}
        }
        
        @Override
        public void onStop(String json) {
            LogUtil.printLog(TAG + ", onStop: " + json);
        }
        
        @Override
        public void onPrepared(String json) {
            LogUtil.printLog(TAG + ", onPrepared: " + json);
            try {
                // optString returns "" when "hls" is missing, which isBlank rejects, so waiters in
                // start keep waiting until their timeout.
                String result = new JSONObject(json).optString("hls");
                if (!StringUtil.isBlank(result)) {
                    // The URL is written and waiters are woken before the speed parsing. An
                    // exception there, for example Long.parseLong on a missing field's empty
                    // string, is swallowed by the outer catch and does not hold back start.
                    mNowUrl = result;
                    synchronized (CRAWL_LOCK) {
                        CRAWL_LOCK.notifyAll();
                    }
                    // The speed is saved at most once per stream. onStart resets speedSaved.
                    if (!speedSaved) {
                        // The first_seg_dl_rate field wins when it is positive; for example, 500
                        // becomes 500000 before formatting.
                        JSONObject jsonObject = new JSONObject(json);
                        long speed = Long.parseLong(jsonObject.optString("first_seg_dl_rate"));
                        if (speed > 0L) {
                            speedSaved = true;
                            speed = speed * 1000;
                            saveSpeed(Formatter.formatFileSize(mContext, speed) + "/s");
                        } else {
                            // Fallback when the rate is not positive. For example, size 2000000
                            // and time 4000 give 8*2000000/4000 = 4000, then 4000000 after the
                            // multiply. If either value is not positive, speedSaved stays false
                            // and a later onPrepared can try again.
                            speed = Long.parseLong(jsonObject.optString("first_seg_size"));
                            long time = Long.parseLong(jsonObject.optString("first_seg_dl_time"));
                            if (speed > 0L && time > 0L) {
                                speedSaved = true;
                                speed = 8 * speed / time;
                                speed = speed * 1000;
                                saveSpeed(Formatter.formatFileSize(mContext, speed) + "/s");
                            }
                        }
                    }
                }
            } catch (Throwable e) {}
        }
        
        // Writes a one-entry JSON object {address: speed} under k_tvbus_speed, replacing any entry
        // stored for an earlier stream. Errors are ignored.
        private void saveSpeed(String speed) {
            if (!TextUtils.isEmpty(speed) && !TextUtils.isEmpty(address)) {
                try {
                    if (mSharedPreferences == null)
                        mSharedPreferences = mContext.getSharedPreferences("stream_report", Context.MODE_PRIVATE);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(address, speed);
                    mSharedPreferences.edit().putString("k_tvbus_speed", jsonObject.toString()).apply();
                } catch (Exception e) {}
            }
        }
    };
    
    /**
     * Both handlers reach the manager through a WeakReference; the static INSTANCE keeps the
     * manager reachable.
     */
    private final MainHandler MAIN_HANDLER = new MainHandler(this);
    private final WorkerHandler WORKER_HANDLER;
    
    private TVBusManager() {
        // Dedicated thread, so copying the asset out of the package does not run on the main
        // thread.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        WORKER_HANDLER = new WorkerHandler(this, handlerThread.getLooper());
    }
    
    public static TVBusManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Only the caller that flips IS_LOADING from false to true goes on, and later calls return
     * while a load runs. If the .so was already extracted, init is posted to the main looper
     * directly; otherwise the worker extracts first and then posts init itself.
     */
    public void prepareInit(Context context) {
        if (IS_LOADING.compareAndSet(false, true)) {
            if (!IS_INITED.get()) {
                mContext = context.getApplicationContext();
                mSoFile = getSoFile(mContext);
                String filePath = mSoFile.getAbsolutePath();
                LogUtil.printLog(TAG + "filePath==========>" + filePath);
                if (mSoFile.exists()) {
                    LogUtil.printLog(TAG + ", prepareInit: So file exists: " + filePath);
                    sendMainMsg(MSG_START_INIT, 0L);
                } else {
                    LogUtil.printLog(TAG + ", prepareInit: So file doesn't exist, start extract");
                    sendWorkerMsg(MSG_START_EXTRACT, 0L);
                }
            }
        }
    }
    
    /**
     * Returns the playable URL for link, or null in four cases: the core never loaded, init did
     * not finish within LOADING_TIMEOUT, no URL arrived within mCrawlTimeout, or a newer call
     * replaced the link. Init is posted to the main looper, so calling this on the main thread
     * during loading holds the init message until the wait times out.
     */
    public String start(String link) {
        mNowLink = link;
        // Cleared so a URL from the previous link cannot be returned if onPrepared never fires.
        mNowUrl = null;
        LogUtil.printLog(TAG + ", start, link: " + mNowLink + ", " + Thread.currentThread().getName());
        if (!IS_INITED.get()) {
            // Nothing to wait for, for example because prepareInit was never called or an earlier
            // load already ended in failure.
            if (!IS_LOADING.get()) {
                return mNowUrl;
            }
            try {
                synchronized (LOADING_LOCK) {
                    // A single timed wait, woken by finishLoading on success or on failure. The
                    // flag is checked again afterwards because a timeout and a failure look the
                    // same here.
                    LOADING_LOCK.wait(LOADING_TIMEOUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!IS_INITED.get()) {
                return mNowUrl;
            }
        }
        
        // A cache hit needs the same link and a non-blank cached URL. If start("a") got a URL, a
        // second start("a") returns it without calling mTVCore.start.
        if (!mNowLink.equals(mCacheLink) || StringUtil.isBlank(mCacheUrl)) {
            // After the wait, the cache is refilled from mNowUrl. If no URL came, mCacheUrl stays
            // null, and the next start with this link asks the core again.
            mCacheLink = null;
            mCacheUrl = null;
            mTVCore.start(mNowLink);
            try {
                synchronized (CRAWL_LOCK) {
                    // Woken by onPrepared when a URL arrives or by stop; otherwise it returns
                    // after mCrawlTimeout milliseconds, 5000 by default.
                    CRAWL_LOCK.wait(mCrawlTimeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // Another start call may have replaced mNowLink during the wait. In that case the URL
            // now held belongs to that newer link, so it is neither cached nor returned here, and
            // stays for that call.
            if (link.equals(mNowLink)) {
                mCacheLink = mNowLink;
                mCacheUrl = mNowUrl;
            } else {
                return null;
            }
            LogUtil.printLog(TAG + ", start, load play url: " + mNowUrl);
            return mNowUrl;
        } else {
            mNowUrl = mCacheUrl;
            LogUtil.printLog(TAG + ", start, load cache url: " + mNowUrl);
            return mNowUrl;
        }
    }
    
    /**
     * Affects only the crawl wait in start, from the next wait on; the loading wait stays
     * LOADING_TIMEOUT.
     */
    public void setTimeout(long timeout) {
        mCrawlTimeout = timeout;
    }
    
    public void shutDown() {
        LogUtil.printLog(TAG + ", shutDown");
        destroy();
    }
    
    /**
     * Wakes any start waiting on CRAWL_LOCK first, so it returns at once with whatever mNowUrl
     * holds. It then drops the cache so the next start goes to the core. Before init, mTVCore is
     * null, and the resulting exception is caught.
     */
    public void stop() {
        LogUtil.printLog(TAG + ", stop");
        synchronized (CRAWL_LOCK) {
            CRAWL_LOCK.notifyAll();
        }
        try {
            mCacheLink = null;
            mCacheUrl = null;
            mTVCore.stop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Reached only through shutDown. The receiver is unregistered last, after the core is stopped
     * and destroyed, and an exception in an earlier step skips the steps after it.
     */
    private void destroy() {
        LogUtil.printLog(TAG + ", destroy");
        try {
            stop();
            mTVCore.destroy();
            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Whether the returned file exists decides, in prepareInit, between going straight to init and
     * extracting first.
     */
    private File getSoFile(Context context) {
        File dir = context.getDir(LIB_DIR, Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, LIB_PREFIX + LIB_NAME + LIB_SUFFIX);
    }
    
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void startInit() {
        LogUtil.printLog(TAG + ", startInit: start load so: " + mSoFile.getAbsolutePath());
        boolean loadSuccess;
        if (hasTVCorePluginUpgrade(mContext)) {
            loadSuccess = loadFromLibrary();
            if (!loadSuccess) {
                loadSuccess = loadFromPath(mSoFile);
            }
        } else {
            loadSuccess = loadFromPath(mSoFile);
        }
        
        if (loadSuccess) {
            mTVCore = TVCore.getInstance();
            if (mTVCore != null) {
                int version = getTvCoreVersion();
                LogUtil.printLog(TAG + ", startInit: version is " + version);
                // disableLog always returns false, so this option is always "0".
                mTVCore.setOption("disable_log", disableLog() ? "1" : "0");
                mTVCore.setTVListener(mTVListener);
                TVCore.initCore(mContext, mTVCore);
                mBroadcastReceiver = new StopTVBusReceiver();
                // Lets any sender of the ACTION_CMD_STOP_TVBUS broadcast stop playback through
                // StopTVBusReceiver.
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_CMD_STOP_TVBUS));
            } else {
                finishLoading();
                LogUtil.printLog(TAG + ", startInit: error: TVCore is null");
            }
        } else {
            finishLoading();
            LogUtil.printLog(TAG + ", startInit: error: load so failed");
        }
    }
    
    /**
     * Any Throwable, such as UnsatisfiedLinkError when the library is not on the app's library
     * path, becomes false.
     */
    private boolean loadFromLibrary() {
        boolean ret = true;
        try {
            System.loadLibrary(LIB_NAME);
        } catch (Throwable t) {
            ret = false;
        }
        return ret;
    }

    private boolean loadFromPath(File soFile) {
        boolean ret = true;
        try {
            System.load(soFile.getAbsolutePath());
        } catch (Throwable t) {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Takes the part before the first dot, so "3.1.2" gives 3; a null or non-numeric version
     * yields 0. The result is only logged.
     */
    private int getTvCoreVersion() {
        int ret = 0;
        try {
            String version = mTVCore.getVersion();
            String[] versions = version.split("\\.");
            ret = Integer.parseInt(versions[0]);
        } catch (Throwable t) {}
        return ret;
    }

    /**
     * Called at every end of loading: from onInited, from both startInit failure branches and from
     * a failed extraction. Clearing the flag lets a later prepareInit retry after a failure.
     */
    private void finishLoading() {
        LogUtil.printLog(TAG + ", finishLoading: " + Thread.currentThread().getName());
        IS_LOADING.set(false);
        synchronized (LOADING_LOCK) {
            LOADING_LOCK.notifyAll();
        }
    }

    /**
     * Runs on the worker thread. On success it hands off to startInit on the main looper; on
     * failure it ends loading with IS_INITED still false.
     */
    private void startExtract() {
        if (extractFromBuiltIn(mContext, mSoFile)){
            LogUtil.printLog(TAG + ", startExtract: success to extract built in");
            sendMainMsg(MSG_START_INIT, 0L);
        } else {
            LogUtil.printLog(TAG + ", startExtract: fail to extract built in");
            finishLoading();
        }
    }
    
    private boolean hasTVCorePluginUpgrade(Context context) {
        boolean ret = true;
        try {
            context.getPackageName();
        } catch (Throwable t) {
            ret = false;
        }
        return ret;
    }
    
    private boolean disableLog() {
        return false;
    }

    /**
     * Copies the bundled asset into a temp file in the cache dir, renames it onto destFile and
     * records the bundled version code. A leftover temp file is deleted first so the copy starts
     * fresh. The result is true when none of these steps throws.
     */
    private boolean extractFromBuiltIn(Context context, File destFile) {
        boolean ret = true;
        File tmpFile = new File(context.getCacheDir(), LIB_NAME + TMP_SUFFIX);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(LIB_NAME + "/" + LIB_NAME + LIB_SUFFIX);
            os = new FileOutputStream(tmpFile);
            IOUtil.copyStream(is, os);
            tmpFile.renameTo(destFile);
            putSoVersion(context, getBuiltInVerCode(context));
        } catch (Throwable e) {
            ret = false;
        } finally {
            IOUtil.closeSafely(is);
            IOUtil.closeSafely(os);
        }
        return ret;
    }
    
    /**
     * Stores the version under the key "vaci_tvcore" in the plugin_config preferences.
     */
    private void putSoVersion(Context context, int version) {
        SharedPreferences sp = context.getSharedPreferences("plugin_config", Context.MODE_PRIVATE);
        sp.edit().putInt(LIB_NAME, version).apply();
    }

    /**
     * Reads versionCode from the bundled vaci_version.json. A missing asset, bad JSON or a missing
     * key all fall back to 1.
     */
    private int getBuiltInVerCode(Context context) {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            is = context.getAssets().open(LIB_NAME + "/" + "vaci_version.json");
            bos = new ByteArrayOutputStream();
            IOUtil.copyStream(is, bos);
            JSONObject jsonObject = new JSONObject(bos.toString());
            return jsonObject.getInt("versionCode");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IOUtil.closeSafely(is);
            IOUtil.closeSafely(bos);
        }
        return 1;
    }
    
    private void sendMainMsg(int what, long delay) {
        if (MAIN_HANDLER != null) {
            MAIN_HANDLER.sendEmptyMessageDelayed(what, delay);
        }
    }
    
    private void sendWorkerMsg(int what, long delay) {
        if (WORKER_HANDLER != null) {
            WORKER_HANDLER.sendEmptyMessageDelayed(what, delay);
        }
    }
    
    /**
     * Runs MSG_START_INIT on the main looper; it ignores other codes and prints, without
     * rethrowing, anything startInit throws.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<TVBusManager> mWeakReference;
        
        MainHandler(TVBusManager instance) {
            super(Looper.getMainLooper());
            mWeakReference = new WeakReference<>(instance);
        }
        
        @Override
        public void handleMessage(Message msg) {
            try {
                TVBusManager instance = mWeakReference.get();
                if (msg.what == MSG_START_INIT) {
                    instance.startInit();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Same pattern on the worker looper for MSG_START_EXTRACT.
     */
    private static class WorkerHandler extends Handler {
        private final WeakReference<TVBusManager> mWeakReference;
        
        WorkerHandler(TVBusManager instance, Looper looper) {
            super(looper);
            mWeakReference = new WeakReference<>(instance);
        }
    
        @Override
        public void handleMessage(Message msg) {
            try {
                TVBusManager instance = mWeakReference.get();
                if (msg.what == MSG_START_EXTRACT) {
                    instance.startExtract();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Inner class, so stop acts on the owning manager and clears its cache.
     */
    private class StopTVBusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.printLog(TAG + ", sce will play, should stop tvbus");
            stop();
        }
    }
}
