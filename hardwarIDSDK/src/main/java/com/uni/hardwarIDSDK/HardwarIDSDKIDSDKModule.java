/*
 * Exposes a serial-port ID card reader to uni-app JavaScript through methods meant to be called in
 * order: PowerOn switches the reader's GPIO power on and opens the port, startReadCard does one
 * authenticate-and-read, startAutoReadCard runs a polling thread, and PowerDown stops polling,
 * closes the port and cuts power. The volatile flags m_Com, m_Auto and m_Stop are shared between
 * the calling thread and the polling thread, and they gate each step. Successful reads go through
 * readSuccess, which builds JSON with the card fields and the unpacked photo. Failures and prompts
 * become code-and-message JSON from getJsonObject.
 */
package com.uni.hardwarIDSDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.milatro.otg.sdk.HSIDCardInfo;
import com.milatro.otg.sdk.HsSerialPortSDK;
import com.utils.BitmapUtil;
import com.utils.DeviceConfig;
import com.utils.OTGUtilsCVR100;
import com.utils.ReadIDStatus;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.text.SimpleDateFormat;

public class HardwarIDSDKIDSDKModule extends UniModule {
    private final String TAG = HardwarIDSDKIDSDKModule.class.getSimpleName();
    /**
     * True while automatic polling is requested. startAutoReadCard sets it, while stopAutoReadCard
     * and PowerDown clear it, and the polling loop exits once it reads false.
     */
    private volatile boolean m_Auto;
    /**
     * Becomes true only after ComApi.init returns 0 in PowerOn. PowerDown clears it even when
     * close throws, and both read methods refuse to run while it is false.
     */
    private volatile boolean m_Com;
    /**
     * False while a polling thread is inside its run method. It starts true, so PowerDown does not
     * wait when no thread has run.
     */
    private volatile boolean m_Stop;
    private HsSerialPortSDK ComApi;
    private long startTime;

    /**
     * Set by initFile before the SDK is constructed. readSuccess passes the zp.bmp path inside it
     * to unpack.
     */
    private String filepath = "";
    private SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Callback kept alive for repeated results. readSuccess falls back to it when it has no
     * one-shot callback.
     */
    private UniJSCallback mCallbackDatas;
    private boolean isConverBase64 = false;

    public HardwarIDSDKIDSDKModule() {
        m_Auto = false;
        m_Com = false;
        m_Stop = true;
        ComApi = null;
    }

    @UniJSMethod(uiThread = false)
    public void registerCallbackDatas(UniJSCallback callbackDatas) {
        this.mCallbackDatas = callbackDatas;
    }

    private void instanceSdk() {
        try {
            // Built once and then reused. If construction throws, ComApi stays null, the init call
            // in PowerOn throws, and that catch turns the failure into NOT_CONNECT.
            if (ComApi == null) {
                this.ComApi = new HsSerialPortSDK(mUniSDKInstance.getContext(),filepath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * 是否需要图片的base64
	 */
	@UniJSMethod(uiThread = false)
	public void isConverBase64(boolean isConver){
		// Read only by readSuccess after a successful unpack. The setting holds for every later
		// read until it is changed.
		this.isConverBase64 = isConver;
	}

    @UniJSMethod(uiThread = false)
    public void PowerOn(UniJSCallback callback) {
        String port = DeviceConfig.node();
        int baud = 115200;
        Log.v(TAG, "PowerOn()   port  == " + port + "   baud == " + baud);
        int mRet = -1;
        // An empty node name stops here with PARAMETE_EMPTY, before any directory or power work is
        // done.
        if (TextUtils.isEmpty(port)) {
            mRet = ReadIDStatus.PARAMETE_EMPTY;
            if (callback != null) {
                callback.invoke(getJsonObject(mRet));
            }
            return;
        }
        // 初始化文件
        mRet = initFile();
        if (mRet != 0) {
            if (callback != null) {
                callback.invoke(getJsonObject(mRet));
            }
            return;
        }
        // Must come after initFile, because the SDK is constructed with filepath.
        instanceSdk();
        boolean IO = OTGUtilsCVR100.set53GPIOEnabled(true);
        if (!IO) {
            mRet = ReadIDStatus.NOT_POWER_NO;
            if (callback != null) {
                callback.invoke(getJsonObject(mRet));
            }
            return;
        } else {
            SystemClock.sleep(1500L);
            // A port already opened by an earlier PowerOn is not opened again, so a repeat call
            // only repeats the power step and the pause.
            if (!m_Com) {
                int ret = -1;
                try {
                    ret = this.ComApi.init(port, baud, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, "PowerOn()   init()  Exception == " + e.getMessage());
                }
                // ret stays -1 when init throws, so an exception and a non-zero return both report
                // NOT_CONNECT.
                if (ret != 0) {
                    mRet = ReadIDStatus.NOT_CONNECT;
                    if (callback != null) {
                        callback.invoke(getJsonObject(mRet));
                    }
                    return;
                }
                m_Com = true;
            }
        }
        // mRet still holds the 0 returned by initFile here, so success is reported as code 0.
        if (callback != null) {
            callback.invoke(getJsonObject(mRet));
        }
    }

    @UniJSMethod(uiThread = false)
    public void PowerDown(UniJSCallback callback) {
        // Clearing m_Auto makes the polling loop fail its condition at the next check, after which
        // it sets m_Stop.
        if (m_Auto) {
            m_Auto = false;
        }
        // The polling thread ends its pass before the port is closed and the GPIO switched off.
        while (!m_Stop) {
            SystemClock.sleep(10);
        }
        if (m_Com) {
            try {

                this.ComApi.close();
                m_Com = false;
            } catch (Exception e) {
                e.printStackTrace();
                m_Com = false;
            }
        }
        // Power is switched off and SUCCESS is reported whether or not the port was open, and even
        // if close threw.
        OTGUtilsCVR100.set53GPIOEnabled(false);
        if (callback != null) {
            callback.invoke(getJsonObject(ReadIDStatus.SUCCESS));
        }
    }

    @UniJSMethod(uiThread = false)
    public void startReadCard(UniJSCallback callback) {
        Log.v(TAG, "startReadCard()  m_Com == " + m_Com + "   m_Auto == " + m_Auto);
        int mRet = -1;
        if (!m_Com) {
            mRet = ReadIDStatus.NOT_CONNECT;
            if (callback != null) {
                callback.invoke(getJsonObject(mRet));
            }
            return;
        } else if (m_Auto) {
            mRet = ReadIDStatus.READEING_ID;
            if (callback != null) {
                callback.invoke(getJsonObject(mRet));
            }
            return;
        } else {
            this.startTime = System.currentTimeMillis();
            // Authenticate must return 0 before Read_Card is tried. This call passes a timeout of
            // 1000, while the polling loop passes 200.
            int authRet = this.ComApi.Authenticate(1000L);
            if (authRet != 0) {
                mRet = ReadIDStatus.CARD_AUTHE_FAIL;
                if (callback != null) {
                    callback.invoke(getJsonObject(mRet));
                }
                return;
            } else {
                HSIDCardInfo cardInfo = new HSIDCardInfo();
                int readRet = this.ComApi.Read_Card(cardInfo, 2300L);
                if (readRet == 0) {
                    // On success, the same callback receives the full card JSON instead of a
                    // code-only object.
                    readSuccess(cardInfo,callback);
                } else {
                    mRet = ReadIDStatus.READ_ID_FAIL;
                    if (callback != null) {
                        callback.invoke(getJsonObject(mRet));
                    }
                    return;
                }
            }
        }
    }

    private void readSuccess(HSIDCardInfo cardInfo, UniJSCallback callBack) {
        JSONObject jsonObject = null;
        String bmpPath = null;
        try {
            jsonObject = new JSONObject();
            // Card fields are copied under fixed keys, and the JavaScript side receives these
            // exact key spellings, such as StrartDate.
            jsonObject.put("code", ReadIDStatus.SUCCESS);
            jsonObject.put("retMsg", "success.");
            jsonObject.put("certType", cardInfo.getcertType());
            jsonObject.put("PeopleName", cardInfo.getPeopleName());
            jsonObject.put("Sex", cardInfo.getSex());
            jsonObject.put("People", cardInfo.getPeople());
            jsonObject.put("BirthDay", cardInfo.getBirthDay());
            jsonObject.put("Addr", cardInfo.getAddr());
            jsonObject.put("IDCard", cardInfo.getIDCard());
            jsonObject.put("Department", cardInfo.getDepartment());
            jsonObject.put("StrartDate", cardInfo.getStrartDate());
            jsonObject.put("EndDate", cardInfo.getEndDate());
            jsonObject.put("UID", cardInfo.getUID());
            jsonObject.put("issuesNum", cardInfo.getissuesNum());
            jsonObject.put("PassCheckID", cardInfo.getPassCheckID());
            jsonObject.put("NationCode", cardInfo.getstrNationCode());
            jsonObject.put("strChineseName", cardInfo.getstrChineseName());
            jsonObject.put("strCertVer", cardInfo.getstrCertVer());
            jsonObject.put("OldIDCardNumber", cardInfo.getOldIDCardNumber());


            try {
                // unpack receives the card's wlt data, this fixed-size buffer and the target file
                // path.
                byte[] bmp = new byte[38862];
                bmpPath = filepath + "/zp.bmp";

                int ret = ComApi.unpack(cardInfo.getwltdata(), bmp, bmpPath);
                // Only a return of 1 counts as success. Any other value empties bmpPath and adds
                // no base64 key, while code stays SUCCESS because the card fields were already
                // read.
                if (ret != 1) {
                    bmpPath = "";
                } else {
					// The base64 text is decoded from the buffer, not from the file, and is added
					// only when isConverBase64 was set true.
					if(isConverBase64){
						Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
						String base64 = BitmapUtil.bitmapToBase64(bitmap);

						jsonObject.put("base64", base64);
					}
                }
            } catch (Exception e) {
                // A photo failure never fails the whole result. The outer catch guards only the
                // field copying, and whatever JSON was built is still delivered.
                bmpPath = "";
                e.printStackTrace();
            }
            jsonObject.put("bmpPath", bmpPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A one-shot callback from startReadCard gets invoke. The handler passes null, so polling
        // results go to mCallbackDatas through invokeAndKeepAlive, which lets that callback fire
        // again.
        if (callBack != null) {
            callBack.invoke(jsonObject);
        } else if (mCallbackDatas != null) {
            mCallbackDatas.invokeAndKeepAlive(jsonObject);
        }
    }

    @UniJSMethod(uiThread = false)
    public void startAutoReadCard(UniJSCallback callback) {
        int mRet = -1;
        if (!m_Com) {
            mRet = ReadIDStatus.NOT_CONNECT;
            if (callback != null) {
                callback.invoke(getJsonObject(mRet));
            }
            return;
        }
        // Each call replaces the stored callback, even when polling is already running and no new
        // thread is started.
        this.mCallbackDatas = callback;
        if (!m_Auto) {
            m_Auto = true;
            // CPUThread is used here as a Runnable, so its run method executes on the wrapping
            // thread.
            new Thread(new CPUThread()).start();
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopAutoReadCard(UniJSCallback callback) {
        // The thread notices this only at its next loop check, so one pass may still finish after
        // this returns.
        m_Auto = false;
        this.mCallbackDatas = null;
    }

    public class CPUThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Marks the thread as running so that PowerDown waits until this run method ends.
            m_Stop = false;
            // Each pass authenticates with timeout 200. On 0 it reads the card and posts it as
            // what 11. On 3 it posts what 100 and cycles power. On any other code it posts what
            // -10. It then sleeps 600 ms before checking the flags again.
            while (m_Auto && m_Com) {
                startTime = System.currentTimeMillis();
                int Eor = ComApi.Authenticate(200);
                if (Eor == 0) {
                    HSIDCardInfo ici = new HSIDCardInfo();
                    if (ComApi.Read_Card(ici, 2300) == 0) {
                        Message msg = Message.obtain();
                        msg.obj = ici;
                        msg.what = 11;
                        h.sendMessage(msg);
                    }
                } else {
                    // Power is cycled off and on with one-second pauses, about three seconds in
                    // all, and the loop goes on without calling init again.
                    if (Eor == 3) {
                        Message msg = Message.obtain();
                        msg.obj = "断线重连中......";
                        msg.what = 100;
                        h.sendMessage(msg);
                        SystemClock.sleep(1000);


                        OTGUtilsCVR100.set53GPIOEnabled(false);
                        SystemClock.sleep(1000);
                        OTGUtilsCVR100.set53GPIOEnabled(true);
                        SystemClock.sleep(1000);

                    } else {
                        Message msg = Message.obtain();
                        msg.what = -10;
                        h.sendMessage(msg);
                    }
                }
                SystemClock.sleep(600);
            }
            // Set before the final message so that PowerDown can proceed as soon as the loop has
            // ended.
            m_Stop = true;
            Message msg = Message.obtain();
            msg.obj = "";
            msg.what = 22;
            h.sendMessage(msg);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the module, so messages from the polling
     * thread are handled there. handleMessage acts on what -10, which sends PLEASE_PUT_CARD, and
     * on what 11, which passes the HSIDCardInfo to readSuccess.
     */
    Handler h = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == -10) {
                if (mCallbackDatas != null) {
                    mCallbackDatas.invokeAndKeepAlive(getJsonObject(ReadIDStatus.PLEASE_PUT_CARD));
                }
            }
            if (msg.what == 11) {
                HSIDCardInfo ic = (HSIDCardInfo) msg.obj;
                readSuccess(ic,null);
            }
        }
    };


    /**
     * Returns -1 only when an exception is thrown. filepath is reassigned on every PowerOn, and
     * mkdirs runs only when the directory is missing.
     */
    private int initFile() {
        try {
            filepath = mUniSDKInstance.getContext().getExternalCacheDir() + "/wltlib";
            Log.e("LJFDJ",filepath);
            File file = new File(filepath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Builds the code-only reply used for every failure and prompt, taking retMsg from
     * ReadIDStatus.getMapMsg for the same code.
     */
    private JSONObject getJsonObject(int code) {
        String msg = ReadIDStatus.getMapMsg(code);
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("retMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
