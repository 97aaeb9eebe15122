// Stand-in for the native serial-port library: the UART node's far end is the simulated reader; opening
// fails with IOException when -Dreader.replies names no readable file.
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import simulator.SimulatedReader;

/**
 * Streams reach the simulated reader, not the device node; baudrate and flags are ignored, and
 * close() does nothing, where the library closes the port.
 */
public class SerialPort {
    private final SimulatedReader reader;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        reader = SimulatedReader.attach();
        if (reader == null) {
            throw new IOException("no reader on " + device);
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] buf, int off, int len) {
                return reader.read(buf, off, len);
            }

            @Override
            public int available() {
                return reader.available();
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buf, int off, int len) {
                reader.write(buf, off, len);
            }
        };
    }

    public void close() {
    }
}
