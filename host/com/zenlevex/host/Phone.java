package com.zenlevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The phone that the app, its examples and its tests run on: Bluetooth with LE, a main thread. */
public final class Phone {
    private Phone() {
    }

    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Lets the app's clock run, as the phone's main thread would. */
    public static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Runs a call that blocks until main-thread callbacks arrive on another thread, as the key
     * APIs' callers do, while the main thread runs.
     */
    public static <T> T callOffMain(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = worker.submit(call);
            for (int i = 0; i < 300 && !result.isDone(); i++) {
                run(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            return result.get();
        } finally {
            worker.shutdownNow();
        }
    }
}
