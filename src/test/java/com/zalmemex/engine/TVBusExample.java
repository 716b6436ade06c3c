/*
 * Drives the manager the way a player app would. It loads the engine, asks for a play URL for each
 * link named in the links property, then asks again for the first link. Last, it sends the stop
 * broadcast and shuts down. Results are printed, and nothing is asserted.
 */
package com.zalmemex.engine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

/**
 * The library's example: a player app's part, run in Robolectric with the engine's stand-in from stubs/.
 * mvn -q test -Dtest=TVBusExample -Dlinks=tvbus://one,tvbus://two
 */
@RunWith(RobolectricTestRunner.class)
public class TVBusExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TVBusManager manager = TVBusManager.getInstance();
        manager.prepareInit(context);

        // The links property must be set; without it getProperty gives null and split throws.
        String[] links = System.getProperty("links").split(",");
        for (String link : links) {
            System.out.println(link + " -> " + play(manager, link));
        }
        // Asks for the first link again after the others were played, and prints what the manager
        // gives back then.
        System.out.println(links[0] + " again -> " + play(manager, links[0]));

        context.sendBroadcast(new Intent("com.dsj.tv.stoptvbus"));
        // The stop broadcast's receiver runs on the main looper, so the looper is idled before
        // shutDown.
        shadowOf(getMainLooper()).idle();
        manager.shutDown();
    }

    /** start blocks, and the engine is loaded on the main looper: so start runs on a thread of its own. */
    static String play(TVBusManager manager, String link) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> manager.start(link));
        new Thread(task).start();
        // The main looper is pumped every 10 ms while start waits, so work posted there can run.
        while (!task.isDone()) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // get rethrows any failure of start wrapped in an ExecutionException.
        return task.get();
    }
}
