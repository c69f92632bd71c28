/*
 * Stores SDK values in the private SharedPreferences file "AOA" through one shared instance: the
 * UUID under "UUID" and the first-open time under "FirstOpenTime".
 */
package com.obvonia.sdk.code;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AOA SharedPreferences 工具类
 */
public final class PreferenceStore {

    public final SharedPreferences preferences;

    public PreferenceStore() {
        // ApplicationHolder must already hold the application when the holder class is first
        // touched; otherwise the constructor throws.
        Context context = ApplicationHolder.getApplication();
        preferences = context.getSharedPreferences("AOA", Context.MODE_PRIVATE);
    }

    /**
     * 保存 UUID
     *
     * @param uuid UUID 字符串
     */
    public final void saveUuid(String uuid) {
        // apply updates the in-memory value at once and writes it to disk in the background, so a
        // process kill right afterward may lose the write.
        preferences.edit().putString("UUID", uuid).apply();
    }

    /**
     * 保存首次打开时间
     *
     * @param timestamp 时间戳
     */
    public final void saveFirstOpenTime(long timestamp) {
        preferences.edit().putLong("FirstOpenTime", timestamp).apply();
    }

    /**
     * 单例持有类
     */
    public static final class PreferenceStoreHolder {
        public static final PreferenceStore instance = new PreferenceStore();
    }
}
