/*
 * Sets mode bits on three DHCP server files and two iptables shell scripts under the service's
 * data directory, with one FileUtils.setPermissions call per file.
 */
package com.android.samsung.PCInternet;

import android.os.FileUtils;

public class IcsFileUtils {
    static final private String PATH = "/data/data/com.android.samsung.IcsService";

    public static void changeFileProperty() {
        // Each mode combines to 0775, read-write-execute for owner and group and read-execute for
        // others; uid and gid of -1 leave ownership as it is, and the returned status is ignored.
        FileUtils.setPermissions(PATH + "/dhcp/udhcpd.conf",
                    FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IROTH | FileUtils.S_IXOTH, -1, -1);
        FileUtils.setPermissions(PATH + "/dhcp/udhcpd.leases",
                    FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IROTH | FileUtils.S_IXOTH, -1, -1);
        FileUtils.setPermissions(PATH + "/dhcp/udhcpd.pid",
                    FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IROTH | FileUtils.S_IXOTH, -1, -1);

        FileUtils.setPermissions(PATH + "/conf/iptablesConfig.sh",
                    FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IROTH | FileUtils.S_IXOTH, -1, -1);
        FileUtils.setPermissions(PATH + "/conf/iptablesFlush.sh",
                    FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IROTH | FileUtils.S_IXOTH, -1, -1);
    }
}
