/*
 * Checks whether the app holds the permissions its Bluetooth code needs, and logs the first one
 * found missing. checkPermissions runs the manifest check (BLUETOOTH, then BLUETOOTH_ADMIN) and
 * then the location check. It stops at the first failure and returns true only when every check
 * passes. Each check asks PackageManager about the context's own package name, so the result
 * reflects grants to this app.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class BluetoothPermissionsUtil {

    private static final String TAG = "ContentValues";

    public static boolean checkPermissions(Context context) {
        // Every check uses the application context; any Context from the same app gives the same
        // package name.
        Context appContext = context.getApplicationContext();

        if (!checkManifestPermissions(appContext)) {
            return false;
        }

        if (!checkLocationPermissions(appContext)) {
            return false;
        }

        Log.d(TAG, "权限正常");

        return true;
    }

    public static boolean checkLocationPermissions(Context context) {

        // Before Android 6.0 location is not a runtime permission, so this returns true without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;
        }

        // Apps targeting below 6.0 also pass without a location check.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {

            PackageManager packageManager = context.getPackageManager();
            // Coarse and fine location must both be granted.
            if (packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_DENIED ||
                    packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                Log.e(TAG, "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION 权限未授予");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false at the first missing permission, so BLUETOOTH_ADMIN is neither checked nor
     * logged when BLUETOOTH is missing.
     */
    public static boolean checkManifestPermissions(Context context) {

        if (!checkBlutoothPermissions(context)) {
            return false;
        }

        if (!checkBlutoothAdminPermissions(context)) {
            return false;
        }

        return true;
    }

    private static boolean checkBlutoothPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();

        if (packageManager.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {

            Log.e(TAG, "BLUETOOTH 权限未授予");
            return false;

        } else {

            return true;
        }
    }

    private static boolean checkBlutoothAdminPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();

        if (packageManager.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {

            Log.e(TAG, "BLUETOOTH_ADMIN 权限未授予");
            return false;
        } else {

            return true;
        }
    }
}
