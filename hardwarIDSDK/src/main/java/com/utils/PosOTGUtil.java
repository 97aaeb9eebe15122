/*
 * Switches power on POS terminals according to the Android release. On 8.1.0 it goes through
 * PogoNative calls, on 4.3 it writes one GPIO file, and on any other release it toggles the
 * scanner and two ugp_ctrl nodes. Each path catches or ignores its own failures, so callers get no
 * result.
 */
package com.utils;

import android.device.DeviceManager;
import android.device.PogoNative;
import android.device.ScanManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * pos  兼容处理类
 *
 */
public class PosOTGUtil {
    public static final String TAG = "PosOTGUtil";

    /**
     * 开关
     */
    public static void posPowerEnable(boolean enable) {
        // The release must match exactly; for example "8.1" is not "8.1.0" and goes to powerOther.
        String release = Build.VERSION.RELEASE;
        if (release.equals("8.1.0")) {
            power8_1_0(enable);
        } else if (release.equals("4.3")) {
            power4_3(enable);
        } else {
            powerOther(enable);
        }
    }

    /**
     * 8.1.0 电源
     */
    private static void power8_1_0(boolean on) {
        byte[] value = null;
        if (on) {
            value = new byte[]{(byte) 0x01};
        } else {
            value = new byte[]{(byte) 0x00};
        }
        byte rw = 0x02;
        byte io = 0x02;
        // Enabling first routes the pogo connector to USB and then sets the status. Disabling only
        // clears the status and leaves the routing as it was.
        if (on) {
            byte switchToPogoUsb = 0x01;
            int i2 = PogoNative.seSwitchToPogoUsb(switchToPogoUsb);
            Log.i(TAG, "power8_1_0: " + i2);
        }
        // Only logged; a nonzero or failing result is not acted on.
        int i = PogoNative.sePogoStatusRW(rw, io, value);
        Log.i(TAG, "power8_1_0: " + i);
    }

    /**
     * 4.3   电源开关
     */
    private static void power4_3(boolean on) {
        try {
            // '1' switches the GPIO on and '0' off. Any error is printed and ignored.
            FileWriter localFileWriter = new FileWriter(new File("sys/urovo_control/led/sys_gpio_ctl"));
            if (on) {
                localFileWriter.write("1");
            } else {
                localFileWriter.write("0");
            }
            localFileWriter.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 其他版本     电源开关
     */
    private static void powerOther(boolean on) {
        try {
            // The model, as set53GPIOEnabled reads it; "null" when it is unset.
            String PRODUCT = String.valueOf(new DeviceManager().getSettingProperty("pwv.project"));
            Log.i(TAG, "PRODUCT:" + PRODUCT);
            // SQ27TE and SQ27TC skip the scanner handling and get only the 5V write below.
            if (PRODUCT.equals("SQ27TE") || PRODUCT.equals("SQ27TC")) {
                //兼容SQ27TE/SQ27TC
            } else {
                ScanManager mScanManager = new ScanManager();
                FileWriter gpiou = new FileWriter(new File("/sys/class/ugp_ctrl/gp_scan_debug_switch/enable"));
                if (on) {
                    // Powering on closes the scanner unless its type is 13 and sets the debug
                    // switch to '0'. Powering off reopens the scanner and sets the switch to '1',
                    // the reverse of the 5V value.
                    int scannerType = mScanManager.getScannerType();
                    if (scannerType != 13) {
                        mScanManager.closeScanner();
                    }
                    gpiou.write("0");
                } else {
                    mScanManager.openScanner();
                    gpiou.write("1");
                }
                gpiou.close();
            }
        } catch (Throwable e) {
            // Without the scan switch or the scanner, the 5V power is still switched below.
            e.printStackTrace();
        }
        try {
            //电源控制
            FileWriter localFileWriter = new FileWriter(new File("/sys/class/ugp_ctrl/gp_sys_5v_ctrl/enable"));
            if (on) {
                localFileWriter.write("1");
            } else {
                localFileWriter.write("0");
            }
            localFileWriter.close();
        } catch (Throwable e) {
            // A failed power write is only printed.
            e.printStackTrace();
        }
    }
}
