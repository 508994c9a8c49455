package com.alibaba.wukong.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Process-wide store of the cloud settings, one JSON entry {v, ver} per module and key in the
 * "cloud_settings" preferences. init must run before bulkMerge or get.
 */
public class CloudSettingPref {

    private SharedPreferences prefs;

    private CloudSettingPref() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance, and class initialisation
     * makes that thread-safe.
     */
    static class InstanceHolder {
        public static CloudSettingPref instance = new CloudSettingPref();
    }

    public static CloudSettingPref getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * prefs stays null until this runs, and bulkMerge or get called earlier throws
     * NullPointerException.
     */
    public void init(Context context) {
        prefs = context.getSharedPreferences("cloud_settings", Context.MODE_PRIVATE);
    }

    /**
     * Keeps each setting whose version is newer than the stored copy; older or equal ones are
     * dropped.
     */
    public synchronized void bulkMerge(List<CloudSetting> settings) {
        SharedPreferences.Editor editor = prefs.edit();
        for (CloudSetting setting : settings) {
            // This reads the committed store, not the editor. Two settings with the same module
            // and key in one list are therefore both written, and the later one wins whatever its
            // version.
            CloudSetting stored = get(setting.getModuleName(), setting.getKey());
            if (stored != null && stored.getVersion() >= setting.getVersion()) {
                continue;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("v", setting.getValue());
                json.put("ver", setting.getVersion());
                editor.putString(toKey(setting.getModuleName(), setting.getKey()), json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, and all merged entries are written together.
        editor.commit();
    }

    /**
     * Returns null when no setting is stored under the module and key.
     */
    public CloudSetting get(String moduleName, String key) {
        String text = prefs.getString(toKey(moduleName, key), null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            CloudSettingImpl setting = new CloudSettingImpl();
            setting.mModuleName = moduleName;
            setting.mKey = key;
            setting.mValue = json.optString("v", null);
            setting.mVersion = json.optLong("ver");
            return setting;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toKey(String moduleName, String key) {
        return moduleName + ":" + key;
    }
}
