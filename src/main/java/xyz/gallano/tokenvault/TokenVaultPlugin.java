/*
 * A Capacitor plugin that keeps a single string token under a fixed key in an
 * EncryptedSharedPreferences file. Each method calls vault(), reads, writes or removes the entry,
 * then resolves or rejects its PluginCall. Writes use commit() so the result is known before
 * resolving. Exceptions are mapped to reject codes; clearToken instead falls back to deleting the
 * whole file.
 */
package xyz.gallano.tokenvault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Android 端 token 金库 —— AndroidKeyStore + EncryptedSharedPreferences。
 *
 * 三方法契约：
 *   - getToken    -> { token: string | null }
 *   - setToken    -> 成功 resolve，失败 reject
 *   - clearToken  -> 成功 resolve，失败 reject
 *
 * 加密方式：
 *   - MasterKey 使用 AES256_GCM 方案。
 *   - 键名用 AES256-SIV 加密，值用 AES256-GCM 加密。
 */
@CapacitorPlugin(name = "TokenVault")
public class TokenVaultPlugin extends Plugin {

    private static final String PREFS = "xy_token_vault";
    private static final String KEY = "token";

    /**
     * Rebuilds the master key and reopens the encrypted prefs on every call, so no instance is
     * cached between calls. Any failure to open them propagates as an Exception, which each caller
     * turns into a reject.
     */
    private SharedPreferences vault() throws Exception {
        Context context = getContext();
        MasterKey masterKey = new MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        try {
            String value = vault().getString(KEY, null);
            JSObject result = new JSObject();
            // A missing entry is sent as an explicit JSON null rather than an absent field, so the
            // caller always receives a token property.
            if (value != null) result.put("token", value);
            else result.put("token", JSONObject.NULL);
            call.resolve(result);
        } catch (Exception e) {
            // Any exception from opening the vault or reading the entry rejects the call; it does
            // not report null.
            call.reject("vault read failed", "VAULT_READ_FAILED");
        }
    }

    @PluginMethod
    public void setToken(PluginCall call) {
        String token = call.getString("token");
        // An empty string is rejected just like a missing one, with no error code, and the stored
        // token stays unchanged.
        if (token == null || token.isEmpty()) {
            call.reject("missing token");
            return;
        }
        // commit() 同步落盘
        try {
            boolean ok = vault().edit().putString(KEY, token).commit();
            // commit() returns false when the write is not persisted; this is reported the same
            // way as an exception.
            if (!ok) {
                call.reject("vault write failed", "VAULT_WRITE_FAILED");
                return;
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("vault write failed", "VAULT_WRITE_FAILED");
        }
    }

    @PluginMethod
    public void clearToken(PluginCall call) {
        try {
            // 移除 token 条目
            boolean ok = vault().edit().remove(KEY).commit();
            if (!ok) {
                call.reject("vault clear failed", "VAULT_CLEAR_FAILED");
                return;
            }
            call.resolve();
        } catch (Exception e) {
            // 无法打开金库时，直接删整个 prefs 文件
            // Deleting the file drops the token along with every other entry in these prefs;
            // resolves only if the file was removed.
            if (getContext().deleteSharedPreferences(PREFS)) {
                call.resolve();
            } else {
                call.reject("vault clear failed", "VAULT_CLEAR_FAILED");
            }
        }
    }
}
