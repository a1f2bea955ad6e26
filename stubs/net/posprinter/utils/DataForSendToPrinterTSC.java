// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;

/** TSPL label commands, one each, as GBK bytes ending in CR LF. */
public class DataForSendToPrinterTSC {
    private static final Charset GBK = Charset.forName("GBK");

    private static byte[] command(String text) {
        return (text + "\r\n").getBytes(GBK);
    }

    /** A size as written: 50 stays 50, 1.3 stays 1.3. */
    private static String mm(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + " mm";
    }

    /** A float as written, not as the double it widens to (1.3f is not 1.3). */
    private static String mm(float value) {
        return mm(Double.parseDouble(Float.toString(value)));
    }

    private static String quoted(String text) {
        return "\"" + text + "\"";
    }

    public static byte[] sizeBymm(double m, double n) {
        return command("SIZE " + mm(m) + "," + mm(n));
    }

    public static byte[] sizeBymm(float m, float n) {
        return command("SIZE " + mm(m) + "," + mm(n));
    }

    public static byte[] gapBymm(double m, double n) {
        return command("GAP " + mm(m) + "," + mm(n));
    }

    public static byte[] gapBymm(float m, float n) {
        return command("GAP " + mm(m) + "," + mm(n));
    }

    public static byte[] cls() {
        return command("CLS");
    }

    public static byte[] direction(int n) {
        return command("DIRECTION " + n);
    }

    public static byte[] reference(int x, int y) {
        return command("REFERENCE " + x + "," + y);
    }

    public static byte[] bar(int x, int y, int width, int height) {
        return command("BAR " + x + "," + y + "," + width + "," + height);
    }

    public static byte[] qrCode(int x, int y, String eccLevel, int cellWidth, String mode, int rotation,
                                String model, String mask, String content) {
        return command("QRCODE " + x + "," + y + "," + eccLevel + "," + cellWidth + "," + mode + "," + rotation
                + "," + model + "," + mask + "," + quoted(content));
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication,
                              String content) {
        return command("TEXT " + x + "," + y + "," + quoted(font) + "," + rotation + "," + xMultiplication + ","
                + yMultiplication + "," + quoted(content));
    }

    public static byte[] block(int x, int y, int width, int height, String font, int rotation, int xMultiplication,
                               int yMultiplication, String content) {
        return command("BLOCK " + x + "," + y + "," + width + "," + height + "," + quoted(font) + "," + rotation
                + "," + xMultiplication + "," + yMultiplication + "," + quoted(content));
    }

    public static byte[] block(int x, int y, int width, int height, String font, int rotation, int xMultiplication,
                               int yMultiplication, int space, int alignment, String content) {
        return command("BLOCK " + x + "," + y + "," + width + "," + height + "," + quoted(font) + "," + rotation
                + "," + xMultiplication + "," + yMultiplication + "," + space + "," + alignment + ","
                + quoted(content));
    }

    public static byte[] barCode(int x, int y, String type, int height, int readable, int rotation, int narrow,
                                 int wide, String content) {
        return command("BARCODE " + x + "," + y + "," + quoted(type) + "," + height + "," + readable + ","
                + rotation + "," + narrow + "," + wide + "," + quoted(content));
    }

    public static byte[] print(int m) {
        return command("PRINT " + m);
    }

    public static byte[] print(int m, int n) {
        return command("PRINT " + m + "," + n);
    }

    /** BITMAP x,y,width in bytes,height,mode, then the rows, a 0 bit printing a dot. */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BitmapToByteData.BmpType bmpType) {
        boolean[][] dots = BitmapToByteData.toDots(bitmap, bmpType);
        int height = dots.length;
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode + ",").getBytes(GBK));
        for (boolean[] row : dots) {
            out.writeBytes(BitmapToByteData.packRow(row, widthBytes, 0, true));
        }
        out.writeBytes("\r\n".getBytes(GBK));
        return out.toByteArray();
    }
}
