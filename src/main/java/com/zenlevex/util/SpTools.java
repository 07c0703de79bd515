/*
 * Reads and writes boolean, string and int values in one private preferences file, "issetup",
 * under keys the caller chooses. Getters return the passed default when the key is absent; setters
 * use commit, which writes synchronously before returning.
 */
package com.zenlevex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpTools {
    public static void setBoolean(Context context, String key,boolean op){
        SharedPreferences sp = context.getSharedPreferences("issetup",Context.MODE_PRIVATE);
        sp.edit().putBoolean(key,op).commit();
    }

    public static boolean getBoolean(Context context, String key,boolean op){
        SharedPreferences sp = context.getSharedPreferences("issetup",Context.MODE_PRIVATE);

        // All three types share one store, so a key written by setString or setInt under the same
        // name makes this throw ClassCastException.
        return sp.getBoolean(key,op);
    }

    public static void setString(Context context, String key, String op){
        SharedPreferences sp = context.getSharedPreferences("issetup",Context.MODE_PRIVATE);
        sp.edit().putString(key,op).commit();
    }

    public static String getString(Context context, String key, String op){
        SharedPreferences sp = context.getSharedPreferences("issetup",Context.MODE_PRIVATE);

        return sp.getString(key,op);
    }

    public static void setInt(Context context, String key, int op){
        SharedPreferences sp = context.getSharedPreferences("issetup",Context.MODE_PRIVATE);
        sp.edit().putInt(key,op).commit();
    }

    public static int getInt(Context context, String key, int op){
        SharedPreferences sp = context.getSharedPreferences("issetup",Context.MODE_PRIVATE);

        return sp.getInt(key,op);
    }
}
