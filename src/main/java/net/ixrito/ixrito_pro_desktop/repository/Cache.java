/*
 * Keeps a process-wide table of string values in one static HashMap that every caller shares;
 * AuthServiceImpl reads its API base URL from the Cache.API_URL entry. Char keys and values are
 * turned into one-character strings, so 'a' and "a" name the same entry. put replaces a value, add
 * appends to the existing one, and delete drops the entry.
 */
package net.ixrito.ixrito_pro_desktop.repository;

import java.util.HashMap;
import java.util.Map;

public class Cache {

    public static String API_URL = "api.url";
    public static String PROXY_ENABLE = "proxy_enable";

    public static Map<String, String> cache;

    static {
        cache = new HashMap<>();
        // Runs once when the class loads, so the map exists before any method can use it, and
        // seeds it with one entry.
        add('@', 'A');
    }


    public static String get(String key) {
        return cache.get(key);
    }

    public static String get(char key) {
        return cache.get(String.valueOf(key));
    }

    public static boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public static boolean containsKey(char key) {
        return cache.containsKey(String.valueOf(key));
    }

    public static void put(String key, String value) {
        cache.put(key, value);
    }

    public static void add(String key, String value) {
        if (cache.containsKey(key)) {
            cache.put(key, cache.get(key) + value);
        } else {
            cache.put(key, value);
        }
    }

    public static void add(String key, char value) {
        if (cache.containsKey(key)) {
            cache.put(key, cache.get(key) + value);
        } else {
            cache.put(key, String.valueOf(value));
        }
    }

    public static void add(char key, char value) {
        if (cache.containsKey(String.valueOf(key))) {
            cache.put(String.valueOf(key), cache.get(String.valueOf(key)) + value);
        } else {
            cache.put(String.valueOf(key), String.valueOf(value));
        }
    }

    public static void delete(String key) {
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
    }


}
