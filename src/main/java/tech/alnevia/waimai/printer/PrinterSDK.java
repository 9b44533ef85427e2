package tech.alnevia.waimai.printer;

import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * ESC/POS receipt printing on one printer device, for 58 mm paper (32 columns). Text goes through
 * the device's GBK writer; commands go as raw bytes after a flush, so they follow the text written
 * before them. Column widths are counted in GBK bytes, in which a Chinese character takes two.
 */
public class PrinterSDK {

    private static final String TAG = "WMAPP-PrinterSDK";
    private static final Charset GBK = Charset.forName("GBK");
    private static final int LINE_WIDTH = 32;
    // Where the second of three columns starts
    private static final int SECOND_COLUMN = 16;
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private final IPrinterDevice device;

    public PrinterSDK(IPrinterDevice device) {
        this.device = device;
    }

    public IPrinterDevice getDevice() {
        return device;
    }

    public String printBegin() {
        return command(ESC, '@') ? "1" : "0";
    }

    public String printEnd() {
        try {
            device.flush();
            return "1";
        } catch (Exception e) {
            Log.e(TAG, "printEnd: " + e);
            return "0";
        }
    }

    public void printLine(int lines) {
        command(ESC, 'd', lines);
    }

    public void printText(String text) {
        text(text + "\n");
    }

    public void printMiddleText(String text) {
        printSizedText(text, 0x01);
    }

    public void printLargeText(String text) {
        printSizedText(text, 0x11);
    }

    public void printTwoColumn(String text1, String text2) {
        text(rightAlign(text1, text2) + "\n");
    }

    public void printThreeColumn(String text1, String text2, String text3) {
        String left = text1 + spaces(SECOND_COLUMN - width(text1)) + text2;
        text(rightAlign(left, text3) + "\n");
    }

    // 0 left, 1 centre, 2 right
    public void printAlignment(int type) {
        command(ESC, 'a', type);
    }

    public void printQRCode(String code) {
        // GS ( k, cn 49: fn 80 stores the data, fn 81 prints the stored symbol
        byte[] data = code.getBytes(StandardCharsets.UTF_8);
        int length = data.length + 3;
        byte[] store = Arrays.copyOf(new byte[]{GS, '(', 'k', (byte) length, (byte) (length >> 8), 49, 80, 48}, data.length + 8);
        System.arraycopy(data, 0, store, 8, data.length);
        if (command(store)) {
            command(GS, '(', 'k', 3, 0, 49, 81, 48);
        }
    }

    public void cutPage() {
        command(GS, 'V', 66, 0);
    }

    // Prints one line in a larger size (GS !), then returns to the normal size
    private void printSizedText(String text, int size) {
        command(GS, '!', size);
        text(text + "\n");
        command(GS, '!', 0);
    }

    private static String rightAlign(String left, String right) {
        return left + spaces(LINE_WIDTH - width(left) - width(right)) + right;
    }

    private static int width(String text) {
        return text.getBytes(GBK).length;
    }

    // At least one space, so that columns never run together
    private static String spaces(int count) {
        return " ".repeat(Math.max(count, 1));
    }

    private void text(String text) {
        try {
            device.write(text);
        } catch (Exception e) {
            Log.e(TAG, "text: " + e);
        }
    }

    private boolean command(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return command(bytes);
    }

    private boolean command(byte[] bytes) {
        try {
            device.flush();
            device.write(bytes);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "command: " + e);
            return false;
        }
    }
}
