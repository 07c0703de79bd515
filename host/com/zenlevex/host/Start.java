package com.zenlevex.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start on this machine, where Robolectric plays the phone. "app" (the default) starts
 * the app and reads its user's actions from standard input; "key [FRAME_HEX]" and "fingerprints"
 * run the README's examples.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        String what = args.length > 0 ? args[0] : "app";
        if (args.length > 1) {
            System.setProperty("key.frame", args[1]);
        }
        Class<?> run = what.equals("key") ? KeyExample.class
                : what.equals("fingerprints") ? FingerprintExample.class : AppHost.class;
        Result result = new JUnitCore().run(run);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
