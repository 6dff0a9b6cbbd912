/*
 * Keeps one process-wide copy of the login and filter settings, backed by the private
 * SharedPreferences file "config". init loads every field from that file, and checkLogin and each
 * setter write all fields back at once through save, so the stored copy tracks the in-memory one.
 * Until init runs, prefs is null: save writes nothing and checkLogin compares only against the
 * built-in accounts. checkLogin sets at most one of the two mode flags.
 */
package com.pritetor.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigData {
    /**
     * These strings are also the keys in the file, so renaming one makes init miss any value saved
     * under the old name.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SETTINGS_MODE = "settings_mode";
    private static final String KEY_WORK_MODE = "work_mode";
    private static final String KEY_SELECTED_SETTINGS = "selected_settings";
    private static final String KEY_NAME_FILTER = "name_filter";
    private static final String KEY_NAME_FILTER_ENABLED = "name_filter_enabled";
    private static final String KEY_RSSI_FILTER = "rssi_filter";
    private static final String KEY_RSSI_FILTER_ENABLED = "rssi_filter_enabled";
    private static final String KEY_SETTINGS_ACCOUNT = "settings_account";
    private static final String KEY_SETTINGS_ACCOUNT_PASSWORD = "settings_account_password";
    private static final String KEY_WORK_ACCOUNT = "work_account";
    private static final String KEY_WORK_ACCOUNT_PASSWORD = "work_account_password";
    
    private static ConfigData instance;
    private SharedPreferences prefs;
    private String username;
    private String password;
    private boolean isSettingsMode;
    private boolean isWorkMode;
    private String selectedSettingsFile;
    private String nameFilter = "";
    private boolean nameFilterEnabled = false;
    /**
     * This matches the fallback that init uses when the key is absent, so the value is the same
     * before and after init.
     */
    private int rssiFilter = -57;
    private boolean rssiFilterEnabled = false;

    /**
     * Creates the single instance on the first call; it cannot persist anything until init has
     * been called on it.
     */
    public static ConfigData getInstance() {
        if (instance == null) {
            instance = new ConfigData();
        }
        return instance;
    }

    /**
     * This must run before anything is to be persisted, because save and account both depend on
     * prefs being set here.
     */
    public void init(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.username = prefs.getString(KEY_USERNAME, "");
        this.password = prefs.getString(KEY_PASSWORD, "");
        this.isSettingsMode = prefs.getBoolean(KEY_SETTINGS_MODE, false);
        this.isWorkMode = prefs.getBoolean(KEY_WORK_MODE, false);
        this.selectedSettingsFile = prefs.getString(KEY_SELECTED_SETTINGS, "");
        this.nameFilter = prefs.getString(KEY_NAME_FILTER, "");
        this.nameFilterEnabled = prefs.getBoolean(KEY_NAME_FILTER_ENABLED, false);
        this.rssiFilter = prefs.getInt(KEY_RSSI_FILTER, -57);
        this.rssiFilterEnabled = prefs.getBoolean(KEY_RSSI_FILTER_ENABLED, false);
    }

    /**
     * The settings account is tried first, so if both accounts hold the same name and password,
     * settings mode wins. A match stores the pair and sets exactly one mode flag to true.
     */
    public boolean checkLogin(String username, String password) {
        if (account(KEY_SETTINGS_ACCOUNT, "nhsettings1").equals(username)
                && account(KEY_SETTINGS_ACCOUNT_PASSWORD, "nhs001").equals(password)) {
            this.username = username;
            this.password = password;
            this.isSettingsMode = true;
            this.isWorkMode = false;
            save();
            return true;
        } else if (account(KEY_WORK_ACCOUNT, "001").equals(username)
                && account(KEY_WORK_ACCOUNT_PASSWORD, "001").equals(password)) {
            this.username = username;
            this.password = password;
            this.isSettingsMode = false;
            this.isWorkMode = true;
            save();
            return true;
        }
        // On a failed login the typed name is kept, the password is cleared and both modes are
        // switched off and saved, which undoes any earlier successful login.
        this.username = username;
        this.password = "";
        this.isSettingsMode = false;
        this.isWorkMode = false;
        save();
        return false;
    }

    /**
     * The settings-mode and work-mode accounts are settings in "config", so they can be changed
     * without a new release; the built-in account is the value when a setting is not set.
     */
    private String account(String key, String builtIn) {
        // A value stored under the key replaces the built-in one; with no prefs yet, only the
        // built-in one is compared.
        return prefs == null ? builtIn : prefs.getString(key, builtIn);
    }

    /**
     * Rewrites every field, not just the one that changed, in a single editor. apply updates the
     * in-memory preferences at once and writes to disk in the background, so a failed disk write
     * is not reported.
     */
    private void save() {
        if (prefs != null) {
            prefs.edit()
                    .putString(KEY_USERNAME, username)
                    .putString(KEY_PASSWORD, password)
                    .putBoolean(KEY_SETTINGS_MODE, isSettingsMode)
                    .putBoolean(KEY_WORK_MODE, isWorkMode)
                    .putString(KEY_SELECTED_SETTINGS, selectedSettingsFile)
                    .putString(KEY_NAME_FILTER, nameFilter)
                    .putBoolean(KEY_NAME_FILTER_ENABLED, nameFilterEnabled)
                    .putInt(KEY_RSSI_FILTER, rssiFilter)
                    .putBoolean(KEY_RSSI_FILTER_ENABLED, rssiFilterEnabled)
                    .apply();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSettingsMode() {
        return isSettingsMode;
    }

    public boolean isWorkMode() {
        return isWorkMode;
    }

    public String getSelectedSettingsFile() {
        return selectedSettingsFile;
    }

    /**
     * Like every setter here, this saves at once and stores the value without any checks.
     */
    public void setSelectedSettingsFile(String selectedSettingsFile) {
        this.selectedSettingsFile = selectedSettingsFile;
        save();
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
        save();
    }

    public boolean isNameFilterEnabled() {
        return nameFilterEnabled;
    }

    public void setNameFilterEnabled(boolean enabled) {
        this.nameFilterEnabled = enabled;
        save();
    }

    public int getRssiFilter() {
        return rssiFilter;
    }

    /**
     * Stored as given, with no range check, and saved at once.
     */
    public void setRssiFilter(int rssiFilter) {
        this.rssiFilter = rssiFilter;
        save();
    }

    public boolean isRssiFilterEnabled() {
        return rssiFilterEnabled;
    }

    public void setRssiFilterEnabled(boolean enabled) {
        this.rssiFilterEnabled = enabled;
        save();
    }
}
