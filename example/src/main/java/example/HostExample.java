package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The uni-app host's part, and no more: it creates the plug-in module named by the first argument,
 * gives it its SDK instance and calls it as the JavaScript side would, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void main(String[] args) {
        System.setProperty("host.module", args.length > 0 ? args[0] : "com.uni.hardwarIDSDK.DT50ReadIDSDKModule");
        Result result = JUnitCore.runClasses(HostExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A JavaScript callback that prints what it gets. Under Robolectric the polling loop's sleeps take
     * no time, so it prints the first three results kept alive and counts the rest.
     */
    static class Printer implements UniJSCallback {
        final String name;
        int kept;

        Printer(String name) {
            this.name = name;
        }

        public void invoke(Object data) {
            System.out.println(name + ": " + data);
        }

        public void invokeAndKeepAlive(Object data) {
            if (++kept <= 3) {
                System.out.println(name + " (kept): " + data);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Class<?> type = Class.forName(System.getProperty("host.module"));
        UniModule module = (UniModule) type.getConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        type.getMethod("registerCallbackDatas", UniJSCallback.class).invoke(module, new Printer("registerCallbackDatas"));
        type.getMethod("isConverBase64", boolean.class).invoke(module, true);
        Printer auto = new Printer("startAutoReadCard");
        for (Printer callback : new Printer[]{new Printer("PowerOn"), new Printer("startReadCard"), auto}) {
            type.getMethod(callback.name, UniJSCallback.class).invoke(module, callback);
        }
        // The module's handler delivers the polling results on the main looper; the polling never
        // lets it fall idle, so it runs one message at a time.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        for (Printer callback : new Printer[]{new Printer("stopAutoReadCard"), new Printer("PowerDown")}) {
            type.getMethod(callback.name, UniJSCallback.class).invoke(module, callback);
        }
        System.out.println("startAutoReadCard: " + auto.kept + " results kept alive in all");
    }
}
