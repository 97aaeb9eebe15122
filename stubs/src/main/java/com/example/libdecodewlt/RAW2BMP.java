// Stand-in for the native photo decoder (a closed format that no registry serves). HS_RAW2BMP does not
// decode: given photo data it fills the 102 x 126 BGR buffer with one solid colour. BGR2BMP is real.
package com.example.libdecodewlt;

import java.io.FileOutputStream;
import java.io.IOException;

public class RAW2BMP {
    private static final int WIDTH = 102, HEIGHT = 126, ROW = (WIDTH * 3 + 3) & ~3;

    /** 1 with the buffer filled; a negative code for null, short (under 1024 bytes) or all-zero data. */
    public static int HS_RAW2BMP(byte[] wlt, byte[] bgr, int key) {
        if (wlt == null || wlt.length < 1024) {
            return -1;
        }
        boolean data = false;
        for (byte b : wlt) {
            data |= b != 0;
        }
        if (!data) {
            return -2;
        }
        for (int i = 0; i + 2 < bgr.length; i += 3) {
            bgr[i] = (byte) 0xC0;
            bgr[i + 1] = (byte) 0x80;
            bgr[i + 2] = (byte) 0x30;
        }
        return 1;
    }

    /** Writes the top-down BGR pixels as a 24-bit BMP (bottom-up rows padded to 4 bytes) into bmp and to path. */
    public static int BGR2BMP(byte[] bgr, byte[] bmp, String path) {
        int size = 54 + ROW * HEIGHT;
        bmp[0] = 'B';
        bmp[1] = 'M';
        int[][] fields = {{2, size}, {10, 54}, {14, 40}, {18, WIDTH}, {22, HEIGHT}, {26, 1 | 24 << 16}, {34, ROW * HEIGHT}};
        for (int[] field : fields) {
            for (int i = 0; i < 4; i++) {
                bmp[field[0] + i] = (byte) (field[1] >> (8 * i));
            }
        }
        for (int y = 0; y < HEIGHT; y++) {
            System.arraycopy(bgr, y * WIDTH * 3, bmp, 54 + (HEIGHT - 1 - y) * ROW, WIDTH * 3);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bmp, 0, size);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
