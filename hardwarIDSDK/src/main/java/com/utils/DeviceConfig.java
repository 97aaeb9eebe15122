/*
 * Picks the serial device path from the pwv.project setting property, or from the Android release
 * when the property cannot be read. SQ27TGW on any release but 8.1.0 gets null.
 */
package com.utils;

import android.device.DeviceManager;
import android.os.Build;

public class DeviceConfig {

    /**
     * 获取节点
     */
    public static String node() {
        String mProjectName = null;
        // Any failure here, including a missing DeviceManager class, leaves the name null and
        // falls back to the release check.
        try {
            mProjectName = new DeviceManager().getSettingProperty("pwv.project");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (mProjectName == null) {
            String Version = Build.VERSION.RELEASE;
            if (Version.equals("4.3")) {
                return "/dev/ttyHSL0";
            } else {
                return "/dev/ttyHSL1";
            }
        } else if (mProjectName.toUpperCase().equals("SQ27M")) {
            return "/dev/ttyS1";
        } else if (mProjectName.equals("SQ27TGW")) {
            String Version = Build.VERSION.RELEASE;
            if (Version.equals("8.1.0")) {
                return "/dev/ttyHSL0";
            }
        } else {
            return "/dev/ttyHSL0";
        }
        return null;
    }
}
