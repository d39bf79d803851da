// Stand-in for the engine framework's main activity, which hosts the apps and is not served by any
// registry. Written from this library's calls only; the real one belongs to the engine.
package com.fennex.modules;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ActivityResultNotifier extends Activity {
    // One background thread stands in for the engine's GL thread.
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtility.setMainActivity(this);
        FileUtility.setLocalPath(this);
    }

    public abstract String getPublicKey();

    public int getSmallIcon() {
        return getApplicationInfo().icon;
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
