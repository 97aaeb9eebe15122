// Stand-in for the terminal vendor's platform API: the barcode scanner (a device), which this terminal has not.
package android.device;

public class ScanManager {
    public int getScannerType() {
        return 0;
    }

    public boolean openScanner() {
        return true;
    }

    public boolean closeScanner() {
        return true;
    }
}
