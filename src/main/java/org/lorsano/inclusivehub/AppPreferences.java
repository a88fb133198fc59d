/*
 * Keeps the session cookie and cached JSON text in one private SharedPreferences file, with each
 * cache key prefixed by "cache_". Writes use apply, so later reads in the same process see them at
 * once while the disk write happens in the background. Missing values read back as an empty
 * string.
 */
package org.lorsano.inclusivehub;

import android.content.Context;
import android.content.SharedPreferences;

final class AppPreferences {

    private static final String STORE = "otudere_native_store";
    private static final String SESSION_COOKIE = "session_cookie";

    private final SharedPreferences preferences;

    AppPreferences(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    String sessionCookie() {
        return preferences.getString(SESSION_COOKIE, "");
    }

    void saveSessionCookie(String value) {
        preferences.edit().putString(SESSION_COOKIE, value == null ? "" : value).apply();
    }

    void clearSession() {
        preferences.edit().remove(SESSION_COOKIE).apply();
    }

    void cacheJson(String key, String json) {
        // A null json is stored as an empty string, which ApiClient.cached treats as absent.
        preferences.edit().putString("cache_" + key, json == null ? "" : json).apply();
    }

    String cachedJson(String key) {
        return preferences.getString("cache_" + key, "");
    }
}
