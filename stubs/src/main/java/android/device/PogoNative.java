// Stand-in for the terminal vendor's platform API: the pogo-pin power switch (a device); it accepts every call.
package android.device;

public class PogoNative {
    public static int seSwitchToPogoUsb(byte on) {
        return 0;
    }

    public static int sePogoStatusRW(byte rw, byte io, byte[] value) {
        return 0;
    }
}
