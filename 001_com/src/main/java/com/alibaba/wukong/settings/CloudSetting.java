package com.alibaba.wukong.settings;

/**
 * A setting the server sends to the client: a value under a module and a key, with the version
 * that decides which of two copies is newer.
 */
public interface CloudSetting {

    String getModuleName();

    String getKey();

    String getValue();

    /**
     * The higher version wins, and CloudSettingPref keeps the stored copy when versions are equal.
     */
    long getVersion();
}
