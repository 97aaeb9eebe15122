/*
 * Checks how DeviceConfig picks the serial node from the pwv.project property, and how
 * OTGUtilsCVR100 switches OTG power by writing to the file that persist.sys.pogopin.otg5v.en
 * names. Both are plain system properties here. They are cleared after each test so that a model
 * set in one test does not reach the next.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    @After
    public void tearDown() {
        System.clearProperty("pwv.project");
        System.clearProperty("persist.sys.pogopin.otg5v.en");
    }

    @Test
    public void nodeFollowsTheTerminalModel() {
        // With no model set, the node defaults to /dev/ttyHSL1.
        assertEquals("/dev/ttyHSL1", DeviceConfig.node());
        System.setProperty("pwv.project", "sq27m");
        assertEquals("/dev/ttyS1", DeviceConfig.node());
        System.setProperty("pwv.project", "SQ27TGW");
        // SQ27TGW has no node at all; ModuleTest relies on this for PowerOn's -6.
        assertNull(DeviceConfig.node());
        System.setProperty("pwv.project", "SQ53");
        assertEquals("/dev/ttyHSL0", DeviceConfig.node());
    }

    @Test
    public void gpioWritesTheNodeThatTheSettingNames() throws Exception {
        File node = File.createTempFile("otg5v", ".en");
        node.deleteOnExit();
        System.setProperty("pwv.project", "SQ99");
        System.setProperty("persist.sys.pogopin.otg5v.en", node.getPath());
        // Each call writes the text 1 or 0 into the node file and returns true.
        assertTrue(OTGUtilsCVR100.set53GPIOEnabled(true));
        assertEquals("1", new String(Files.readAllBytes(node.toPath())));
        assertTrue(OTGUtilsCVR100.set53GPIOEnabled(false));
        assertEquals("0", new String(Files.readAllBytes(node.toPath())));
    }
}
