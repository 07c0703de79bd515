/*
 * Constants shared across the app: web addresses for product, resource, store and inquiry pages,
 * four strings documented as device names, two marker strings, and a debug switch.
 */
package com.zenlevex.util;

public class FtConfig {
    public static final String FIDO_URL = "https://shop.vendor-store.example/collections/fido2";
    public static final String BIO_URL = "https://www.vendor.example/Products/Power_Card/Fingerprint";
    /**
     * resources url
     */
    public static final String RESOURCES_URL = "https://www.vendor.example/Support/Resources?tree_id=213";
    /**
     * product store url
     */
    public static final String STORE_URL = "https://www.vendor.example/Store";
    /**
     * Submit an inquiry URL
     */
    public static final String INQUIRY_URL = "https://www.vendor.example/support/inquiry/app";
    /**
     * Device names
     */
    public static final String DEVICENAME = "FT_112233445566";
    public static final String DEVICENAME2 = "FT_1122334455660";
    public static final String DEVICENAME3 = "F1000";
    public static final String DEVICENAME4 = "F2000";

    public static final String ERROR = "ERROR";
    public static final String BACK = "BACK";
    /**
     * A compile-time constant set to false, so any branch that tests it is fixed when the code is
     * built.
     */
    public static final boolean DEBUG = false;
}
