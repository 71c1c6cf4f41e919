package com.welvelix.common;

import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.Ping;
import com.welvelix.common.util.ServiceStarter;
import com.welvelix.common.util.StringUtils;

/**
 * Registers a hex tag string with ThLog, through addClassEncryptedTagNameMap, for each class of the
 * core library that gets its logger with ThLog.fromClass. Must run before those classes load,
 * because fromClass returns null for a class with no entry.
 */
public final class CoreLibThLogRegister {

    public static void register() {
        ThLog.addClassEncryptedTagNameMap(ThinkCrashlytics.class,
                "3307060A342404061C070826131F041C");
        ThLog.addClassEncryptedTagNameMap(ThreadPoolTasksExecutor.class,
                "33071D013E0326080003303E141D142A17013C1202081D");

        // Utilities.
        ThLog.addClassEncryptedTagNameMap(FileUtils.class,
                "210603010A131F0B1C");
        ThLog.addClassEncryptedTagNameMap(Ping.class,
                "37060103");
        ThLog.addClassEncryptedTagNameMap(ServiceStarter.class,
                "340A1D12360413341B0E162B0204");
        ThLog.addClassEncryptedTagNameMap(StringUtils.class,
                "341B1D0D31002313060317");
    }
}
