/*
 * Application class that, when verbose logging is on, records a method trace with allocation
 * counting from startup, starts a new numbered trace after each configuration change, and stops
 * tracing on termination.
 */
package com.rennozo;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Debug;

import com.rennozo.util.Log;

public class RennozoApp extends Application {
    private static final String TAG = "RennoZo." + RennozoApp.class.getSimpleName();

    /**
     * Numbers the trace files: the first is "RennoZo.1", and the next after a configuration change
     * is "RennoZo.2".
     */
    private int traceCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.D())
            Log.d(TAG, "onCreate");

        if (Log.V()) {
            startTracing();
        }
    }

    private void startTracing() {
        // The count rises before the name is built, so each trace in a process gets its own file.
        traceCount++;
        if (Log.D())
            Log.d(TAG, "startTrace count=" + traceCount);
        Debug.startMethodTracing("RennoZo." + traceCount);
        Debug.startAllocCounting();
    }

    private void stopTracing() {
        // Stops in the reverse order of startTracing.
        Debug.stopAllocCounting();
        Debug.stopMethodTracing();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (Log.D())
            Log.d(TAG, "onTerminate");
        if (Log.V()) {
            stopTracing();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (Log.D())
            Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Log.D())
            Log.d(TAG, "onConfigurationChanged");
        // The current trace is closed before the next one starts, so the files do not overlap.
        if (Log.V()) {
            stopTracing();
        }
        if (Log.V()) {
            startTracing();
        }
    }
}
