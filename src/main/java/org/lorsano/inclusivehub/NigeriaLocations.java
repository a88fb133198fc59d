/*
 * Reads a raw JSON resource that maps each top-level key to an array of strings, parses it once
 * and keeps it in a static field for every later call. states returns the top-level keys and lgas
 * returns one key's cleaned entries. Both are synchronized on the class, so the lazy load in load
 * runs only once even across threads.
 */
package org.lorsano.inclusivehub;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NigeriaLocations {
    /**
     * Null until the first load. After that it is never reset, even when it holds an empty object
     * after a failed read.
     */
    private static JSONObject cached;

    private NigeriaLocations() {}

    static synchronized List<String> states(Context context) {
        JSONObject root = load(context);
        List<String> states = new ArrayList<>();
        // The list follows the order that JSONObject.keys yields.
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) states.add(keys.next());
        return states;
    }

    static synchronized List<String> lgas(Context context, String state) {
        // A state with no entry, or with a value that is not an array, gives an empty list.
        JSONArray values = load(context).optJSONArray(state);
        List<String> lgas = new ArrayList<>();
        if (values == null) return lgas;
        for (int index = 0; index < values.length(); index++) {
            // optString turns non-string entries into text and empty or blank entries are dropped.
            // For example, [" A ", "", 5] becomes ["A", "5"].
            String value = values.optString(index, "").trim();
            if (!value.isEmpty()) lgas.add(value);
        }
        return lgas;
    }

    /**
     * Has no locking of its own and relies on its synchronized callers to guard the shared cache.
     */
    private static JSONObject load(Context context) {
        if (cached != null) return cached;
        StringBuilder source = new StringBuilder();
        try (InputStream input = context.getResources().openRawResource(
                R.raw.nigeria_states_lgas);
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) source.append(line);
            cached = new JSONObject(source.toString());
            return cached;
        } catch (Exception ignored) {
            cached = new JSONObject();
            return cached;
        }
    }
}
