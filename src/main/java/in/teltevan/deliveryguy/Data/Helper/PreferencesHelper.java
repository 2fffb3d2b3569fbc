/*
 * Wraps one SharedPreferences file, named by a string resource and opened in private mode, behind
 * a single shared instance. Each write commits at once, and each read falls back to a fixed
 * default when its key is absent.
 */
package in.teltevan.deliveryguy.Data.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import in.teltevan.deliveryguy.R;

/**
 * Reads and writes the app's one preferences file. Missing keys read as null, false and -1.
 */
public class PreferencesHelper {

    /**
     * Created lazily by the first getInstance call and kept for the process, so contexts passed in
     * later calls are ignored.
     */
    private static PreferencesHelper instance = null;
    private final SharedPreferences sharedPreferences;

    private PreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static PreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesHelper(context);
        }
        return instance;
    }

    public void writeString(String key, String value) {
        // commit blocks until the value is saved, so a read right after sees it; the other writers
        // and clear work the same way.
        sharedPreferences.edit().putString(key, value).commit();
    }

    public String readString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public void writeBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean readBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void writeInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    public int readInt(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    /**
     * Removes every key, after which readString gives null, readBoolean false and readInt -1.
     */
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }
}
