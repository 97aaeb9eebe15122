/*
 * Switches power to an attached reader by writing ASCII characters into sysfs control nodes chosen
 * per device model. set53GPIOEnabled reads the model from pwv.project and an optional node path
 * from persist.sys.pogopin.otg5v.en, then hands each node to one of three writers. Each writer
 * opens the node, writes one byte and closes it. With no model, or a model starting with SQ27
 * other than SQ27M, the work goes to PosOTGUtil.posPowerEnable instead. The writers catch their
 * own errors, so a failed write does not change the returned value.
 */
package com.utils;

import android.device.DeviceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * 其它设备接口
 */
public class OTGUtilsCVR100 {
    private final static String TAG = OTGUtilsCVR100.class.getSimpleName();
    /**
     * Created once when the class is initialized and reused for both property reads in every call.
     */
    private static DeviceManager mDeviceManager = new DeviceManager();
    /**
     * 项目号
     */
    private static final String PROJECT_SQ53 = "SQ53";
    private static final String PROJECT_SQ53C = "SQ53C";
    private static final String PROJECT_SQ53Q = "SQ53Q";
    private static final String PROJECT_SQ53B = "SQ53B";
    private static final String PROJECT_SQ53Z = "SQ53Z";
    private static final String PROJECT_SQ53X = "SQ53X";
    private static final String PROJECT_SQ53S = "SQ53S";
    private static final String PROJECT_SQ55 = "SQ55";
    private static final String PROJECT_SQ55_5G = "SQ55-5G";
    private static final String PROJECT_SQ81 = "SQ81";
    private static final String PROJECT_SQ27M = "SQ27M";
    /**
     * 节点
     */
    private final static String NODE_POGO_UART = "/sys/devices/soc/c170000.serial/pogo_uart";
    private final static String NODE_USB_SWITCH = "/sys/devices/virtual/Usb_switch/usbswitch/function_otg_en";
    private final static String NODE_POGO_5V = "/sys/devices/soc/soc:sectrl/ugp_ctrl/gp_pogo_5v_ctrl/enable";
    private final static String NODE_OTG_EN_CTRL = "/sys/devices/soc/soc:sectrl/ugp_ctrl/gp_otg_en_ctrl/enable";
    private static final String NODE_53X = "/sys/kernel/kobject_pogo_otg_status/pogo_otg_status";
    private static final String NODE_53B = "/sys/devices/platform/otg_typecdig/pogo_5v";
    private static final String NODE_55_5G = "/sys/devices/platform/otg_iddig/pogo_5v";
    private static final String NODE_81 = "/sys/devices/platform/soc/soc:meig-gpios/meig-gpios/otg_enable";
    private static final String NODE_27M = "/sys/devices/platform/ext_power_otg/id_card_enable";

    /**
     * Returns false only when something outside the writers throws. It returns true after any
     * branch runs, even if a node write failed or nothing was written at all.
     */
    public static boolean set53GPIOEnabled(boolean enable) {
        try {
            String mProjectName = null;
            try {
                mProjectName = mDeviceManager.getSettingProperty("pwv.project");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            String node5v = null;
            try {
                node5v = mDeviceManager.getSettingProperty("persist.sys.pogopin.otg5v.en");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.v(TAG, "projectName:" + mProjectName + "    enable:" + enable + "    node5v:" + node5v);
            // No model property: the device is switched by Android release through PosOTGUtil
            // instead.
            if (mProjectName == null) {
                PosOTGUtil.posPowerEnable(enable);
                return true;
            }
            // Exact model matches are tested before the SQ27 prefix test, so SQ27M keeps its own
            // node and only other SQ27 models fall through to PosOTGUtil.
            if (TextUtils.equals(mProjectName, PROJECT_SQ53Q)) {
                powerControl0X31(NODE_POGO_UART, enable);
                powerControl0X31(NODE_POGO_5V, enable);
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ53C)) {
                powerControl0X31(NODE_POGO_5V, enable);
                powerControl0X31(NODE_OTG_EN_CTRL, enable);
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ53S)) {
                // SQ53S depends entirely on the node path from the property. If it is empty,
                // nothing is written and true is still returned.
                if (!TextUtils.isEmpty(node5v)) {
                    powerControl0X31(node5v, enable);
                }
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ81)) {
                // SQ81 uses the writer that sends '3' for on and '6' for off, not '1' and '0'.
                powerControl0X33(NODE_81, enable);
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ53) || TextUtils.equals(mProjectName, PROJECT_SQ53Z)) {
                //节点     node_1    /sys/devices/soc/c170000.serial/pogo_uart
                powerControl0X31(NODE_POGO_UART, enable);
                //节点     node_2    /sys/devices/virtual/Usb_switch/usbswitch/function_otg_en
                powerControl0X32(NODE_USB_SWITCH, enable);
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ53B)) {
                //1    /sys/devices/platform/otg_typecdig/pogo_5v    兼容SQ53B
                powerControl0X31(NODE_53B, enable);
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ55_5G)) {
                //1    /sys/devices/platform/otg_iddig/pogo_5v    兼容SQ55-5G
                powerControl0X31(NODE_55_5G, enable);
            } else if (TextUtils.equals(mProjectName, PROJECT_SQ27M)) {
                //SQ27M    打开:1
                powerControl0X31(NODE_27M, enable);
            } else if (mProjectName.startsWith("SQ27")) {
                /*********************新设备兼容******************************/
                PosOTGUtil.posPowerEnable(enable);
            } else {
                //普通设备走新逻辑
                /*先打开节点*/
                if (!TextUtils.isEmpty(node5v)) {
                    // Any other model gets '1' or '0' written to the node named by the property.
                    powerControl0X31(node5v, enable);
                    // For SQ53X an extra write to NODE_53X happens only when isOtgOsVersion53X
                    // reports a build number below 230220.
                    if (TextUtils.equals(mProjectName, PROJECT_SQ53X) || TextUtils.equals(mProjectName, PROJECT_SQ53B)) {
                        /*53X 53B    做特殊判断,附加打开新节点*/
                        if (TextUtils.equals(mProjectName, PROJECT_SQ53X)) {
                            if (isOtgOsVersion53X()) {
                                Log.v(TAG, "53X    -->   ");
                                powerControl0X31(NODE_53X, enable);
                            }
                        } else {
                            powerControl0X31(NODE_53X, enable);
                        }
                    }
                    return true;
                } else {
                    // An unknown model with no property node is only logged, and the method still
                    // returns true below.
                    Log.v(TAG, "device model not found  : " + mProjectName);
                }
            }
            return true;
        } catch (Throwable e) {
            // Reached, for example, on a NullPointerException from a branch. The caller then gets
            // false.
            e.printStackTrace();
            Log.v(TAG, "Exception:" + e.getMessage());
        }
        return false;
    }

    /**
     * 兼容53X    小于230220需要打开    大于或等于则不需要
     * 版本号取自 ro.vendor.build.id
     */
    private static boolean isOtgOsVersion53X() {
        try {
            String osVersion = new DeviceManager().getSettingProperty("ro.vendor.build.id");
            // Takes the six characters at indices 26 to 31 of ro.vendor.build.id. For example, if
            // that slice reads 230101, then 230101 < 230220 and the method returns true; if it
            // reads 230220, it returns false.
            String timeStr = osVersion.substring(26, 32);
            Log.v(TAG, "isOtgOsVersion53X()" + "   " + osVersion + "    -->   " + timeStr);
            int time = Integer.parseInt(timeStr);
            if (time < 230220) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A null id, an id shorter than 32 characters or a non-numeric slice all end here, so the
        // extra node is written as for an older build.
        return true;
    }

    /**
     * Writes '1' when enable is true and '0' otherwise, opening the node anew on each call and
     * closing it in finally. Errors are printed and logged but never rethrown, despite the throws
     * clause.
     */
    private static void powerControl0X31(String node5v, boolean enable) throws Throwable {
        FileOutputStream node_1 = null;
        try {
            byte[] open_one = {'1'};
            byte[] close = {'0'};
            node_1 = new FileOutputStream(node5v);
            node_1.write(enable ? open_one : close);
            Log.v(TAG, "write  success :" + node5v);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.v(TAG, "Throwable:" + e.getMessage());
        } finally {
            try {
                if (node_1 != null) {
                    node_1.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern, but on is '2'. It is used only for the USB switch node, and failures are
     * printed but not logged.
     */
    private static void powerControl0X32(String node5v, boolean enable) throws Throwable {
        FileOutputStream node_2 = null;
        try {
            byte[] open_two = {'2'};
            byte[] close = {'0'};
            node_2 = new FileOutputStream(node5v);
            node_2.write(enable ? open_two : close);
            Log.v(TAG, "write  success :" + node5v);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (node_2 != null) {
                    node_2.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern with '3' for on and '6' for off, used only for the SQ81 node.
     */
    private static void powerControl0X33(String node5v, boolean enable) throws Throwable {
        FileOutputStream node_3 = null;
        try {
            byte[] open_three = {'3'};
            byte[] close = {'6'};
            node_3 = new FileOutputStream(node5v);
            node_3.write(enable ? open_three : close);
            Log.v(TAG, "write  success :" + node5v);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (node_3 != null) {
                    node_3.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
