/*
 * Defines the integer result codes of ID card reading and maps each one to an English message.
 * Success is 0 and the failures run from -1 to -9. The map is filled once in a static block, and
 * getMapMsg looks codes up in it.
 */
package com.utils;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 描述：读ID错误码
 */

public class ReadIDStatus {


    /**
     * 成功
     */
    public final static int SUCCESS = 0;

    /**
     * 没有读写权限
     */
    public final static int NOT_FILE_PERMISSIONS = -1;

    /**
     * 初始化失败
     */
    public final static int NOT_INIT = -2;

    /**
     * 设备没有上电
     */
    public final static int NOT_POWER_NO = -3;

    /**
     * 设备未连接
     */
    public final static int NOT_CONNECT = -4;

    /**
     * 自动寻卡中
     */
    public final static int READEING_ID = -5;


    /**
     * 参数为空
     */
    public final static int PARAMETE_EMPTY = -6;


    /**
     * 认证失败
     */
    public final static int CARD_AUTHE_FAIL = -7;


    /**
     * 读卡失败
     */
    public final static int READ_ID_FAIL = -8;

    /**
     * 请放卡
     */
    public final static int PLEASE_PUT_CARD = -9;


    /**
     * Keyed by the code constants above and written only in the static block below.
     */
    private static HashMap<Integer, String> hashMap = new HashMap<>();

    static {
        hashMap.put(SUCCESS, "success.");
        hashMap.put(NOT_FILE_PERMISSIONS, "No read and write permission.");
        hashMap.put(NOT_INIT, "Initialization failed.");
        hashMap.put(NOT_POWER_NO, "The device is not powered on.");
        hashMap.put(NOT_CONNECT, "The device is not connect.");
        hashMap.put(READEING_ID, "Automatic card reading.");
        hashMap.put(PARAMETE_EMPTY, "parameters is empty.");
        hashMap.put(CARD_AUTHE_FAIL, " Card auth fail.");
        hashMap.put(READ_ID_FAIL, "Read the card fail.");
        hashMap.put(PLEASE_PUT_CARD, "Please put the card.");
    }


    /**
     * Never returns null. A code with no entry, such as -10, finds null and comes back as "unknown
     * error".
     */
    public static String getMapMsg(int code) {
        String msg = null;
        try {
            if (hashMap != null) {
                msg = hashMap.get(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also catches an empty mapped message, though none of the stored messages is empty.
        if (TextUtils.isEmpty(msg)) {
            msg = "unknown error";
        }
        return msg;
    }
}
