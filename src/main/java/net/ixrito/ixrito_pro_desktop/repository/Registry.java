package net.ixrito.ixrito_pro_desktop.repository;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * User data registry
 */
public class Registry {
    private static Preferences applicationNode;
    public static final String APPLICATION_PATH = "net/ixrito/ixrito-pro-desktop";

    public static final String PHONE_NUMBER = "phone_number";
    public static final String LANG = "lang";
    public static final String API_TOKEN = "api_token";
    public static String DEVICE_CODE = "device_code";
    public static String API_URL_NUM = "api_url_num";
    public static String PROXY_ENABLE = "proxy_enable";
    public static String PROXY_HOST = "proxy_host";
    public static String PROXY_PORT = "proxy_port";
    public static String PROXY_LOGIN = "proxy_login";
    public static String PROXY_PASSWORD = "proxy_password";

    static {
        // Values live in the per-user Preferences tree under APPLICATION_PATH, so they persist
        // across runs for the same OS user.
        Preferences preferenceRoot = Preferences.userRoot();
        applicationNode = preferenceRoot.node(APPLICATION_PATH);
    }


    public static boolean containsKey(String key) {
        // A key counts as present only when it has a non-null value, so this always agrees with
        // get.
        return applicationNode.get(key, null) != null;
    }


    public static String get(String key) {
        return applicationNode.get(key, null);
    }

    /**
     * A null value deletes the key, because Preferences.put rejects null values.
     */
    public static void put(String key, String value) {
        if (value != null)
            applicationNode.put(key, value);
        else
            applicationNode.remove(key);
    }

    public static void remove(String key) {
        applicationNode.remove(key);
    }


    /**
     * This removes the whole application node and takes a new, empty one in its place, so the
     * registry can still be used. A BackingStoreException is only printed, so the caller never
     * learns that the clear failed.
     */
    public static void clear() {
        try {
            applicationNode.removeNode();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        applicationNode = Preferences.userRoot().node(APPLICATION_PATH);
    }

}
