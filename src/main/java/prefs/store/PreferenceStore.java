/*
 * Key-value store contract: get, put or remove single entries, or read all.
 */
package prefs.store;

import java.util.Map;

public interface PreferenceStore {

    Object get(String key);

    void remove(String key);

    void put(String key, Object value);

    Map<String, Object> getAll();
}
