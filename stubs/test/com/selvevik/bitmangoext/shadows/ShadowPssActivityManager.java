// Stand-in for the device's process memory report, which Robolectric (the Android host here) does
// not give: getProcessMemoryInfo answers with this JVM's real PSS from /proc/self/smaps_rollup.
// Every other ActivityManager method stays Robolectric's own.
package com.selvevik.bitmangoext.shadows;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ActivityManager.class)
public class ShadowPssActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
        int pssKiB = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup"))) {
            if (line.startsWith("Pss:")) {
                pssKiB = Integer.parseInt(line.replaceAll("\\D", ""));
            }
        }
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = pssKiB;
        }
        return infos;
    }
}
