package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;

/**
 * Host application stand-in: the holder of the running platform, which the host puts in.
 */
public class DBWorkbench {

    private static volatile DBPPlatform platform;

    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return platform;
    }

    public static void setPlatform(DBPPlatform platform) {
        DBWorkbench.platform = platform;
    }
}
