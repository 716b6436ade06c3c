package com.zalmemex.engine;

/**
 * Stand-in for the native engine (libvaci_tvcore.so): the callbacks through which the engine answers,
 * each with the engine's JSON (for onInited, the error, empty when none).
 */
public interface TVListener {

    void onInfo(String json);

    void onInited(String error);

    void onQuit(String json);

    void onStart(String json);

    void onStop(String json);

    void onPrepared(String json);
}
