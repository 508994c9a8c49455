/*
 * Handles pushed configuration commands that change two runtime settings in Config and persists
 * them through ByteUtils under the command name. It also reloads the persisted values when
 * constructed. doExecute matches the body by prefix, parses the token after the first space,
 * applies it and stores it. loadConfig reads the same keys and applies them without storing again.
 * Bit 0 of the switch value turns Config.sdkEnabled off.
 */
package com.selrovel.protocol.config;

import android.text.TextUtils;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.TaskExecutor;
import com.selrovel.protocol.util.ByteUtils;

import java.util.BitSet;

public class ConfigCommandHandler implements CommandHandler.Command {

    private Logger logger = Loggers.getLogger();

    /**
     * With an executor, loading runs asynchronously, so Config may keep its defaults briefly after
     * construction; with null nothing is loaded here.
     */
    public ConfigCommandHandler(TaskExecutor ioExecutor) {
        if (ioExecutor != null) {
            ioExecutor.execute(new TaskExecutor.Task("load-config") {
                @Override
                public void run() {
                    loadConfig();
                }
            });
        }
    }

    @Override
    public void doExecute(String body, Callback<String> callback) {

        if (TextUtils.isEmpty(body)) {
            callback.apply("required body command");
            return;
        }
        if (body.startsWith("lwp_switch_sdk")) {
            String[] v = body.split(" ");
            if (v.length > 1) {
                // A missing or non-numeric value is ignored, leaving Config and storage as they
                // were, and the reply still says done.
                try {
                    long sdkSwitch = Long.parseLong(v[1]);
                    applySwitch(sdkSwitch, true);
                } catch (Exception ignored) {
                }
            }
        } else if (body.startsWith("lwp_up_ver")) {
            String[] v = body.split(" ");
            if (v.length > 1) {
                try {
                    int ver = Integer.parseInt(v[1]);
                    // Zero or negative versions are dropped, the same rule loadConfig applies to
                    // the stored value.
                    if (ver > 0) {
                        Config.uploaderVersion = ver;
                        storeInt("lwp_up_ver", ver);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        callback.apply(body + " execute done");
    }

    public void loadConfig() {
        long sdkSwitch = ByteUtils.getLong("lwp_switch_sdk");

        applySwitch(sdkSwitch, false);

        // Minus one is returned when nothing is stored and leaves Config.uploaderVersion unchanged.
        int upVer = ByteUtils.getInt("lwp_up_ver", -1);

        if (upVer > 0) {
            Config.uploaderVersion = upVer;
        }
        logger.debug("[configuration] load lwp upload version " + upVer);
    }

    //switch sdk
    private void applySwitch(long sdkSwitch, boolean neadToStore) {
        BitSet sdkSwitchSet = SwitchBits.toBitSet(sdkSwitch);
        if (sdkSwitchSet.get(0)) {
            Config.sdkEnabled = false;
        }
        if (neadToStore) {
            storeLong("lwp_switch_sdk", sdkSwitch);
        }
        logger.debug(String.format("[configuration] load lwp switch sdk %s %s", sdkSwitch, neadToStore));
    }

    public void storeLong(String key, long value) {
        ByteUtils.putString(key, value + "");
    }

    public void storeInt(String key, int value) {
        ByteUtils.putString(key, value + "");
    }
}
