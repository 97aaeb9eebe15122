// Stand-in for the ID-card reader module (a device), the far end of both transports in stubs/: the CH340
// USB driver (cn.wch.ch34xuartdriver) and the serial port (android_serialport_api).
// It is attached when the system property reader.replies names a readable file: the card on the reader.
// Each line of that file is "REQUEST REPLY" in hex; '#' comments and blank lines are ignored. REQUEST is
// the bytes of a command after its length field (CMD PARA data, no check byte), matched as a prefix, the
// longest match winning; REPLY is the reply after its length field without the check byte (SW1 SW2 SW3
// data). A command with no matching line, or with a bad frame, gets no answer.
package simulator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimulatedReader {
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private final List<byte[][]> lines = new ArrayList<>();
    private byte[] output = new byte[0];

    /** The reader on the line, or null when none is attached. */
    public static SimulatedReader attach() {
        String name = System.getProperty("reader.replies");
        if (name == null || !new File(name).canRead()) {
            return null;
        }
        try {
            return new SimulatedReader(Files.readAllLines(new File(name).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    private SimulatedReader(List<String> text) {
        for (String line : text) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] pair = line.split("\\s+");
                lines.add(new byte[][]{hex(pair[0]), hex(pair[1])});
            }
        }
    }

    /** Takes one request frame and queues the framed reply for the next reads. */
    public synchronized int write(byte[] buf, int off, int len) {
        byte[] frame = Arrays.copyOfRange(buf, off, off + len);
        int size = len > 6 ? (frame[5] & 0xff) << 8 | frame[6] & 0xff : 0;
        if (size < 2 || len < 7 + size || !Arrays.equals(Arrays.copyOf(frame, 5), PREAMBLE)
                || xor(frame, 5, 7 + size) != 0) {
            return len;
        }
        byte[] request = Arrays.copyOfRange(frame, 7, 6 + size);
        byte[] reply = null;
        int matched = -1;
        for (byte[][] line : lines) {
            byte[] prefix = line[0];
            if (prefix.length > matched && prefix.length <= request.length
                    && Arrays.equals(prefix, Arrays.copyOf(request, prefix.length))) {
                matched = prefix.length;
                reply = line[1];
            }
        }
        if (reply != null) {
            byte[] framed = Arrays.copyOf(PREAMBLE, 8 + reply.length);
            framed[5] = (byte) ((reply.length + 1) >> 8);
            framed[6] = (byte) (reply.length + 1);
            System.arraycopy(reply, 0, framed, 7, reply.length);
            framed[framed.length - 1] = xor(framed, 5, framed.length - 1);
            byte[] queued = Arrays.copyOf(output, output.length + framed.length);
            System.arraycopy(framed, 0, queued, output.length, framed.length);
            output = queued;
        }
        return len;
    }

    /** Copies up to len waiting reply bytes into buf at off; 0 when none are waiting. */
    public synchronized int read(byte[] buf, int off, int len) {
        int count = Math.min(len, output.length);
        System.arraycopy(output, 0, buf, off, count);
        output = Arrays.copyOfRange(output, count, output.length);
        return count;
    }

    public synchronized int available() {
        return output.length;
    }

    private static byte xor(byte[] data, int from, int to) {
        byte check = 0;
        for (int i = from; i < to; i++) {
            check ^= data[i];
        }
        return check;
    }

    private static byte[] hex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
