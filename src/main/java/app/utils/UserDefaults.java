/*
 * Wraps one SharedPreferences file named user_defaults: reads go to prefs, and writes are staged
 * in one Editor made in the constructor. Getters and other instances see nothing staged until save
 * commits it, and staged changes are lost if the object is dropped without save.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in SharedPreferences; the setters take effect on save(). */
public class UserDefaults {

    private final SharedPreferences prefs;
    /**
     * One editor serves the whole life of the instance; after a commit it keeps staging, and the
     * next commit writes only what was staged since.
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        prefs = context.getSharedPreferences("user_defaults", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void save() {
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        editor.commit();
    }

    private String get(String key) {
        // A missing key reads as the empty string, never null, so callers such as
        // Application.updatePushID pass empty values rather than null.
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // Stores the value as given; per SharedPreferences, putting null removes the key when
        // committed.
        editor.putString(key, value);
    }

    public boolean isTos() { return prefs.getBoolean("tos", false); }
    public void setTos(boolean tos) { editor.putBoolean("tos", tos); }

    public void setLoggedIn(boolean loggedIn) { editor.putBoolean("logged_in", loggedIn); }
    /**
     * Kept as a long, separate from the string settings.
     */
    public void setTimeInMilli(long time) { editor.putLong("time_in_milli", time); }

    public String getConfigURL() { return get("config_url"); }
    public void setConfigURL(String url) { put("config_url", url); }
    public void setResetUrl(String url) { put("reset_url", url); }
    public void setPrivacyUrl(String url) { put("privacy_url", url); }
    public void setAboutUrl(String url) { put("about_url", url); }
    public void setTermUrl(String url) { put("term_url", url); }
    public void setFaqUrl(String url) { put("faq_url", url); }
    public void setDisclaimerUrl(String url) { put("disclaimer_url", url); }
    public String getPushUrl() { return get("push_url"); }
    public void setPushUrl(String url) { put("push_url", url); }

    public String getUserName() { return get("user_name"); }
    public void setUserName(String userName) { put("user_name", userName); }
    public void setPassword(String password) { put("password", password); }
    public String getUdid() { return get("udid"); }
    public void setUdid(String udid) { put("udid", udid); }
    /**
     * onesignal_id has no setter in this class; AppTest writes it straight into the preferences.
     */
    public String getOneSignalID() { return get("onesignal_id"); }

    /**
     * Stored as the raw text given; after login AppTest expects a JSON array string here.
     */
    public void setServerList(String servers) { put("server_list", servers); }
    public void setServer(String server) { put("server", server); }
    public void setDuServer(String server) { put("du_server", server); }
    public void setRemainingDays(String days) { put("remaining_days", days); }
    public void setValidity(String validity) { put("validity", validity); }
}
