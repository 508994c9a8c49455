/*
 * Holds one cloud setting in package-visible fields. It is filled either by fromModel from a
 * decoded CloudSettingModel, or directly by CloudSettingPref.get when it reads a stored entry.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.utils.Utils;

public class CloudSettingImpl implements CloudSetting {

    String mModuleName;

    String mKey;

    String mValue;

    long mVersion;

    public static CloudSetting fromModel(CloudSettingModel model) {
        CloudSettingImpl setting = new CloudSettingImpl();
        setting.mModuleName = model.moduleName;
        setting.mKey = model.key;
        setting.mValue = model.value;
        // An absent version becomes 0, so bulkMerge keeps this setting only over a stored copy
        // with a lower version.
        setting.mVersion = Utils.longValue(model.version);
        return setting;
    }

    @Override
    public String getModuleName() {
        return mModuleName;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public long getVersion() {
        return mVersion;
    }
}
