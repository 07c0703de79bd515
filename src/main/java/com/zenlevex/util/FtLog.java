/*
 * Both logging methods have empty bodies, so calls record nothing.
 */
package com.zenlevex.util;

public class FtLog {
    public static void e(String msg) {
    }

    public static void e(String tag, String msg) {
    }
}
