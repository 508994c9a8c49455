/*
 * Persists OAuth tokens and the signed-in user's profile as encrypted JSON strings in a private
 * SharedPreferences file, under the keys "tk" and "u". init must run first: the load, update and
 * raw string methods return early while prefs is null, and the save and clear methods assume it is
 * set. Each read tries decrypt, then decryptLegacy, and when only the second yields text it
 * rewrites the entry with encrypt. The encryption key comes from DeviceKeyHolder, which joins
 * device build properties with a random token kept in this same file under "t".
 */
package com.alibaba.wukong.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.wukong.idl.auth.models.OAuthModel;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPreferences {

    private SharedPreferences prefs;

    private AuthPreferences() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * class initialization makes that creation happen once.
     */
    static class InstanceHolder {
        public static AuthPreferences instance = new AuthPreferences();
    }

    public static AuthPreferences getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Call before anything else; getDeviceKey reads and stores the "t" token through this prefs,
     * so a key derived before init uses a token that was never stored.
     */
    void init(Context context) {
        prefs = context.getSharedPreferences("au_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A null model still writes an entry: the empty object "{}" is encrypted and stored, and
     * loadToken then returns a model whose fields are empty strings.
     */
    @TargetApi(9)
    void saveToken(OAuthModel data) {
        Editor editor = prefs.edit();
        try {
            JSONObject json = new JSONObject();
            if (data != null) {
                json.put("atk", data.accessToken);
                json.put("rtk", data.refreshToken);
            }
            String tokenJson = json.toString();
            editor.putString("tk", CryptoUtils.encrypt(getKey(), tokenJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes asynchronously and exists from API 9 (GINGERBREAD); older systems fall back
        // to the blocking commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Returns null when init has not run, nothing is stored, neither decryption yields text, or
     * the JSON does not parse; missing fields become empty strings through optString.
     */
    OAuthModel loadToken() {
        if (prefs == null) {
            return null;
        }
        String encryptString = prefs.getString("tk", null);
        if (TextUtils.isEmpty(encryptString)) {
            return null;
        }
        String tokenJson = CryptoUtils.decrypt(getKey(), encryptString);
        if (TextUtils.isEmpty(tokenJson)) {
            // Fallback for entries only decryptLegacy can read; on success the entry is rewritten
            // with encrypt before parsing.
            tokenJson = CryptoUtils.decryptLegacy(getKey(), encryptString);
            if (TextUtils.isEmpty(tokenJson)) {
                return null;
            }
            putString("tk", CryptoUtils.encrypt(getKey(), tokenJson));
        }
        try {
            JSONObject json = new JSONObject(tokenJson);
            OAuthModel model = new OAuthModel();
            model.accessToken = json.optString("atk");
            model.refreshToken = json.optString("rtk");
            return model;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores openId, domain and nickname under the short keys id, dm and nk; a null user stores
     * the encrypted empty object.
     */
    @TargetApi(9)
    void saveUser(AuthInfo user) {
        Editor editor = prefs.edit();
        try {
            JSONObject json = new JSONObject();
            if (user != null) {
                json.put("id", user.openId);
                json.put("dm", user.domain);
                json.put("nk", user.nickname);
            }
            String userJson = json.toString();
            editor.putString("u", CryptoUtils.encrypt(getKey(), userJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * A missing or non-numeric id gives openId 0 through optLong, and missing text fields become
     * empty strings.
     */
    @TargetApi(9)
    AuthInfoImpl loadUser() {
        if (prefs == null) {
            return null;
        }
        String encryptString = prefs.getString("u", null);
        if (TextUtils.isEmpty(encryptString)) {
            return null;
        }
        String userJson = CryptoUtils.decrypt(getKey(), encryptString);
        if (TextUtils.isEmpty(userJson)) {
            userJson = CryptoUtils.decryptLegacy(getKey(), encryptString);
            if (TextUtils.isEmpty(userJson)) {
                return null;
            }
            putString("u", CryptoUtils.encrypt(getKey(), userJson));
        }
        try {
            JSONObject json = new JSONObject(userJson);
            AuthInfoImpl authInfo = new AuthInfoImpl();
            authInfo.openId = json.optLong("id");
            authInfo.domain = json.optString("dm");
            authInfo.nickname = json.optString("nk");
            return authInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the token and user entries but keeps "t", so data saved afterwards is encrypted with
     * the same device key.
     */
    @TargetApi(9)
    void clearCredentials() {
        Editor editor = prefs.edit();
        editor.remove("tk");
        editor.remove("u");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Does nothing for an empty nickname, a missing entry or data neither decryption can read.
     * When the entry needed decryptLegacy it is first rewritten with encrypt and then overwritten
     * again below with the changed nickname, so the final stored value carries the new name.
     */
    @TargetApi(9)
    void updateNickname(String nickname) {
        if (prefs == null || TextUtils.isEmpty(nickname)) {
            return;
        }
        String encryptString = prefs.getString("u", null);
        if (TextUtils.isEmpty(encryptString)) {
            return;
        }
        String userJson = CryptoUtils.decrypt(getKey(), encryptString);
        if (TextUtils.isEmpty(userJson)) {
            userJson = CryptoUtils.decryptLegacy(getKey(), encryptString);
            if (TextUtils.isEmpty(userJson)) {
                return;
            }
            // available, change to new
            putString("u", CryptoUtils.encrypt(getKey(), userJson));
        }
        try {
            JSONObject json = new JSONObject(userJson);
            // Only the nk field changes; id and dm keep whatever the stored JSON held.
            json.put("nk", nickname);
            String newUserJson = json.toString();
            Editor editor = prefs.edit();
            editor.putString("u", CryptoUtils.encrypt(getKey(), newUserJson));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raw, unencrypted access; DeviceKeyHolder also uses it for the "t" token.
     */
    public String getString(String key) {
        if (prefs == null) {
            return null;
        }
        return prefs.getString(key, null);
    }

    @TargetApi(9)
    public void putString(String key, String value) {
        if (prefs == null) {
            return;
        }
        Editor editor = prefs.edit();
        editor.putString(key, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    private String getKey() {
        return DeviceKeyHolder.getDeviceKey();
    }

    /**
     * Keeps the derived key in KEY for the life of the process; synchronized getDeviceKey stops
     * two threads making the first call from each creating and storing a different token.
     */
    static class DeviceKeyHolder {
        private static String KEY;

        @TargetApi(8)
        public static synchronized String getDeviceKey() {
            if (!TextUtils.isEmpty(KEY)) {
                return KEY;
            }
            // The key is built from build properties and a stored random token.
            StringBuilder sb = new StringBuilder();
            // For example, with the stored token "417" the key has the form
            // MODEL/ID/CPU_ABI/HARDWARE/417.
            sb.append(Build.MODEL).append("/")
                    .append(Build.ID).append("/")
                    .append(Build.CPU_ABI).append("/")
                    .append(Build.HARDWARE).append("/")
                    .append(getOrCreateRandomToken());
            KEY = sb.toString();
            return KEY;
        }

        /**
         * Returns the token under "t", creating a decimal string from 0 to 999 when none is
         * stored; it is kept in plain text and clearCredentials never removes it, so the key stays
         * the same across sign-outs.
         */
        private static String getOrCreateRandomToken() {
            String token = AuthPreferences.getInstance().getString("t");
            if (TextUtils.isEmpty(token)) {
                SecureRandom random = new SecureRandom();
                token = Integer.toString(random.nextInt(1000));
                AuthPreferences.getInstance().putString("t", token);
            }
            return token;
        }
    }
}
