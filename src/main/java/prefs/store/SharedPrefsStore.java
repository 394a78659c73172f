/*
 * Adapts Android SharedPreferences to PreferenceStore, mapping boxed Integer, Long, Float and
 * Boolean values to the matching typed setters and everything else to strings. Each write is
 * committed synchronously.
 */
package prefs.store;

import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefsStore implements PreferenceStore {
    private SharedPreferences prefs = null;

    public SharedPrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public Object get(String key) {
        // A missing key returns null before any getter runs, so a getter's default is never
        // returned as if it were stored.
        if (!this.prefs.contains(key)) {
            return null;
        }
        // The stored type is unknown, so try each supported type in turn
        try {
            // Each typed getter throws ClassCastException when the stored type differs, so the
            // chain stops at the matching type; for example a stored Long fails getString and
            // getInt and is returned by getLong.
            return this.prefs.getString(key, "");
        } catch (ClassCastException e) {
            try {
                return Integer.valueOf(this.prefs.getInt(key, 0));
            } catch (ClassCastException e2) {
                try {
                    return Long.valueOf(this.prefs.getLong(key, 0));
                } catch (ClassCastException e3) {
                    try {
                        return Float.valueOf(this.prefs.getFloat(key, 0.0f));
                    } catch (ClassCastException e4) {
                        try {
                            return Boolean.valueOf(this.prefs.getBoolean(key, false));
                        } catch (ClassCastException e5) {
                            return null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void remove(String key) {
        this.prefs.edit().remove(key).commit();
    }

    @Override
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Classes are compared exactly: a null value throws NullPointerException, and other types
        // such as Double are stored as their toString text, so 1.5d comes back from get as the
        // String "1.5".
        if (value.getClass() == Float.class) {
            editor.putFloat(key, Float.parseFloat(value.toString()));
        } else if (value.getClass() == Long.class) {
            editor.putLong(key, Long.parseLong(value.toString()));
        } else if (value.getClass() == Boolean.class) {
            editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
        } else if (value.getClass() == Integer.class) {
            editor.putInt(key, Integer.parseInt(value.toString()));
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    @Override
    public Map<String, Object> getAll() {
        return (Map<String, Object>) this.prefs.getAll();
    }
}
