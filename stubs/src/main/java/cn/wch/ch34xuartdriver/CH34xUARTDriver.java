// Stand-in for the CH34x USB-serial driver: the USB device on its list is the simulated reader, found when
// -Dreader.replies names a readable file.
package cn.wch.ch34xuartdriver;

import simulator.SimulatedReader;

public class CH34xUARTDriver {
    /** The open device, null while none is open. */
    public SimulatedReader mDeviceConnection;

    /** 0: the attached device may be used (nothing is asked of a user here). */
    public int ResumeUsbPermission() {
        return 0;
    }

    /** Enumerates the CH34x devices and opens the first: 0 when one is open, -1 when none is attached. */
    public int ResumeUsbList() {
        mDeviceConnection = SimulatedReader.attach();
        return mDeviceConnection == null ? -1 : 0;
    }

    public boolean UartInit() {
        return mDeviceConnection != null;
    }

    public boolean SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return mDeviceConnection != null;
    }

    public int WriteData(byte[] buf, int length) {
        return mDeviceConnection == null ? -1 : mDeviceConnection.write(buf, 0, length);
    }

    public int ReadData(byte[] buf, int length) {
        return mDeviceConnection == null ? 0 : mDeviceConnection.read(buf, 0, length);
    }

    public boolean isConnected() {
        return mDeviceConnection != null;
    }

    public void CloseDevice() {
        mDeviceConnection = null;
    }
}
