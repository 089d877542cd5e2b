/*
 * Wraps the private "money_user" preferences file in typed getters and setters for the user state.
 * Every write goes through apply, so a later read sees the value at once while the disk write
 * happens in the background.
 */
package com.velnelin.proguard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored user state: token, coins, number, the enabled flag and the local wallet.
 */
public class UserStore {
    private final SharedPreferences preferences;

    private UserStore(Context context) {
        preferences = context.getSharedPreferences("money_user", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new wrapper on every call rather than a shared one; all wrappers read the same
     * named file, so they all see the same values.
     */
    public static UserStore getInstance(Context context) {
        return new UserStore(context);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getToken() {
        // An empty string means that no login has stored a token yet.
        return preferences.getString("key_token", "");
    }

    public void setCoins(int coins) {
        preferences.edit().putInt("key_coins", coins).apply();
    }

    public void setNumber(int number) {
        preferences.edit().putInt("key_number", number).apply();
    }

    /**
     * False until the device risk report has passed the device.
     */
    public boolean isEnabled() {
        return preferences.getBoolean("key_enabled", false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("key_enabled", enabled).apply();
    }
}
