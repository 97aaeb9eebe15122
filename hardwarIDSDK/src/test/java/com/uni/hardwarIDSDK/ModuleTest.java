/*
 * Runs the same call sequences against both module classes, calling them by method name through
 * reflection as the host does, and checks the JSON codes and fields they return. Each test gets a
 * new module bound to a Robolectric application, with reader.replies pointing at the sample card
 * file. tearDown powers the reader down and clears the properties, so reader state does not carry
 * into the next test. One-shot results arrive through invoke; polling results arrive through
 * invokeAndKeepAlive, and awaitKept pumps the main looper until one lands.
 */
package com.uni.hardwarIDSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** Both registered modules, called as the uni-app host calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModuleTest {
    /**
     * This path is resolved against the working directory, so the tests must run from the module's
     * own directory with example beside it.
     */
    private static final String CARD = new File("../example/sample-card.replies").getAbsolutePath();
    private final Class<? extends UniModule> type;
    private UniModule module;

    public ModuleTest(Class<? extends UniModule> type) {
        this.type = type;
    }

    /**
     * The {0} pattern puts the module class in each test's name, so a failure shows which module
     * broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> modules() {
        return Arrays.asList(new Object[][]{{DT50ReadIDSDKModule.class}, {HardwarIDSDKIDSDKModule.class}});
    }

    /** Records what the module hands to JavaScript. */
    static class Callback implements UniJSCallback {
        /**
         * once collects what arrives through invoke and kept what arrives through
         * invokeAndKeepAlive, each in arrival order.
         */
        final List<JSONObject> once = new ArrayList<>(), kept = new ArrayList<>();

        public void invoke(Object data) {
            once.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            kept.add((JSONObject) data);
        }

        /**
         * This is the code of the latest one-shot result; it throws if the module never called
         * invoke.
         */
        int code() {
            return once.get(once.size() - 1).getIntValue("code");
        }
    }

    @Before
    public void setUp() throws Exception {
        module = type.getConstructor().newInstance();
        // The SDK instance is set as the host sets it, right after construction and before any
        // method is called.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        System.setProperty("reader.replies", CARD);
    }

    @After
    public void tearDown() throws Exception {
        // PowerDown runs after every test, including one that failed midway, so a powered reader
        // never carries over.
        call("PowerDown", new Callback());
        System.clearProperty("reader.replies");
        System.clearProperty("pwv.project");
    }

    private Callback call(String method, Callback callback) throws Exception {
        Method m = type.getMethod(method, UniJSCallback.class);
        m.invoke(module, callback);
        return callback;
    }

    private int code(String method) throws Exception {
        return call(method, new Callback()).code();
    }

    /** Runs the main looper, where the module's handler delivers, until the callback has kept a result. */
    private JSONObject awaitKept(Callback callback) throws Exception {
        // The loop is capped at 500 passes, so a module that never delivers fails at get(0)
        // instead of hanging. It runs one message at a time because the polling keeps posting new
        // ones.
        for (int i = 0; i < 500 && callback.kept.isEmpty(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return callback.kept.get(0);
    }

    /** Stops the polling, lets its last pass end and drops what it left for the handler. */
    private void stopAutoRead() throws Exception {
        // The callback is null because the stop result is not checked here.
        call("stopAutoReadCard", null);
        // The pause lets the polling finish its current pass; idle() then runs whatever that pass
        // posted, so it cannot reach the next test's callbacks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void noCard() throws Exception {
        File file = File.createTempFile("nocard", ".replies");
        file.deleteOnExit();
        // This single reply answers the card search with no card, so PowerOn still succeeds but no
        // card is found.
        java.nio.file.Files.write(file.toPath(), Arrays.asList("2001 000080"));
        System.setProperty("reader.replies", file.getPath());
    }

    @Test
    public void powerOnReadCardAndPowerDown() throws Exception {
        assertEquals(0, code("PowerOn"));
        // Base64 is switched on before the read so the result carries the photo as a JPEG, which
        // is checked by its FF D8 start.
        type.getMethod("isConverBase64", boolean.class).invoke(module, true);
        JSONObject card = call("startReadCard", new Callback()).once.get(0);
        assertEquals(0, card.getIntValue("code"));
        assertEquals("张三", card.getString("PeopleName"));
        assertEquals("男", card.getString("Sex"));
        assertEquals("汉", card.getString("People"));
        assertEquals("19900101", card.getString("BirthDay"));
        assertEquals("北京市东城区示例路1号", card.getString("Addr"));
        assertEquals("110101199001011234", card.getString("IDCard"));
        assertEquals("北京市公安局东城分局", card.getString("Department"));
        assertEquals("20400101", card.getString("EndDate"));
        assertEquals("0102030405060708", card.getString("UID"));
        assertEquals("", card.getString("PassCheckID"));
        assertEquals(38862, new File(card.getString("bmpPath")).length());
        byte[] jpeg = Base64.decode(card.getString("base64"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(0, code("PowerDown"));
        // After PowerDown a read answers -4, the same code it gives before any PowerOn.
        assertEquals(-4, code("startReadCard"));
    }

    @Test
    public void autoReadDeliversReadsAndNoCardToTheKeptCallback() throws Exception {
        // Auto-read before PowerOn is refused with -4.
        assertEquals(-4, code("startAutoReadCard"));
        assertEquals(0, code("PowerOn"));
        Callback auto = call("startAutoReadCard", new Callback());
        assertEquals("张三", awaitKept(auto).getString("PeopleName"));
        // While auto-read is polling, a one-shot read is refused with -5.
        assertEquals(-5, code("startReadCard"));
        stopAutoRead();
        assertEquals(0, code("PowerDown"));

        noCard();
        assertEquals(0, code("PowerOn"));
        auto = call("startAutoReadCard", new Callback());
        // With no card present, the kept callback receives code -9 instead of staying silent.
        assertEquals(-9, awaitKept(auto).getIntValue("code"));
        stopAutoRead();
    }

    @Test
    public void errorCodes() throws Exception {
        assertEquals(-4, code("startReadCard"));
        // Without a reply file there is no reader, and PowerOn answers -4.
        System.clearProperty("reader.replies");
        assertEquals(-4, code("PowerOn"));
        // SQ27TGW is the model for which DeviceConfig.node returns null, and there PowerOn answers
        // -6.
        System.setProperty("pwv.project", "SQ27TGW");
        assertEquals(-6, code("PowerOn"));
        System.clearProperty("pwv.project");
        noCard();
        assertEquals(0, code("PowerOn"));
        // When powered on with no card, a one-shot read answers -7, while auto-read reports the
        // same case as -9.
        assertEquals(-7, code("startReadCard"));
    }
}
