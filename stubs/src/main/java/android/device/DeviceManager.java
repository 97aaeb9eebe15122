// Stand-in for the terminal vendor's platform API: a setting is the JVM system property of that name
// (null when unset), so a run picks the terminal model with -Dpwv.project=..., the 5V node with
// -Dpersist.sys.pogopin.otg5v.en=... and the build with -Dro.vendor.build.id=... (the forked example
// takes them in JAVA_TOOL_OPTIONS, see README)
package android.device;

public class DeviceManager {
    public String getSettingProperty(String name) {
        return System.getProperty(name);
    }
}
