/*
 * Persists one JSON text under the config key of a private SharedPreferences file; getValue
 * returns null until setValue has stored a value.
 */
package l5;

import android.content.Context;
import android.content.SharedPreferences;

import analytics.KeyValueStore;

/**
 * The remote config's JSON text, kept in SharedPreferences.
 */
public class Settings implements KeyValueStore {

    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("applog_settings", Context.MODE_PRIVATE);
    }

    @Override
    public String getValue() {
        return prefs.getString("config", null);
    }

    @Override
    public void setValue(String value) {
        // apply updates the in-memory value at once and writes to disk later.
        prefs.edit().putString("config", value).apply();
    }
}
