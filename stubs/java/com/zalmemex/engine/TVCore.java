package com.zalmemex.engine;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native engine (libvaci_tvcore.so), which can't be had here. Like the engine, it
 * answers each call through its listener on a thread of its own, after the call has returned. It
 * reaches no peers and downloads nothing: a link's play URL on 127.0.0.1 is made from the link, and
 * no first-segment figures are reported.
 */
public class TVCore {

    private static final String TAG = "TVCore";
    private static TVCore sInstance;

    private final ExecutorService mThread = Executors.newSingleThreadExecutor();
    private volatile TVListener mListener;
    private volatile boolean mLog = true;

    /** The live engine; a new one once the last was destroyed. */
    public static synchronized TVCore getInstance() {
        if (sInstance == null) {
            sInstance = new TVCore();
        }
        return sInstance;
    }

    public static void initCore(Context context, TVCore core) {
        core.post("initCore", () -> core.mListener.onInited(""));
    }

    public String getVersion() {
        return "1.0.0";
    }

    public void setOption(String key, String value) {
        if ("disable_log".equals(key)) {
            mLog = !"1".equals(value);
        }
    }

    public void setTVListener(TVListener listener) {
        mListener = listener;
    }

    /** The listener the engine answers through, so that a caller can play the engine's part. */
    public TVListener getTVListener() {
        return mListener;
    }

    public void start(String link) {
        post("start " + link, () -> {
            mListener.onStart("{\"address\":" + JSONObject.quote(link) + "}");
            String url = "http://127.0.0.1:8902/" + URLEncoder.encode(link, "UTF-8") + ".m3u8";
            mListener.onPrepared("{\"hls\":" + JSONObject.quote(url) + "}");
        });
    }

    public void stop() {
        post("stop", () -> mListener.onStop("{}"));
    }

    public void destroy() {
        synchronized (TVCore.class) {
            sInstance = null;
        }
        post("destroy", () -> mListener.onQuit("{}"));
        mThread.shutdown();
    }

    private interface Answer {
        void run() throws Exception;
    }

    /** Runs answer on the engine's thread; a listener taken away (null) hears nothing. */
    private void post(String call, Answer answer) {
        if (mLog) {
            Log.d(TAG, call);
        }
        if (!mThread.isShutdown()) {
            mThread.execute(() -> {
                try {
                    if (mListener != null) {
                        answer.run();
                    }
                } catch (Exception e) {
                    Log.e(TAG, call, e);
                }
            });
        }
    }
}
