// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Turns a bitmap into printer dots, and the dots into TSPL or ESC/POS image commands. */
public class BitmapToByteData {
    /** How grey levels become dots: a fixed threshold, error-diffusion dithering, or the mean grey level. */
    public enum BmpType { Dithering, Threshold, Grey }

    /** Where a raster image stands within its page width. */
    public enum AlignType { Left, Center, Right }

    /** The grey level of each pixel, 0 black to 255 white, transparent pixels taken as white. */
    private static int[][] greyLevels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[][] grey = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                int alpha = Color.alpha(p);
                grey[y][x] = (luminance * alpha + 255 * (255 - alpha)) / 255;
            }
        }
        return grey;
    }

    public static Bitmap getGreyBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] grey = greyLevels(bitmap);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = Color.rgb(grey[y][x], grey[y][x], grey[y][x]);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The dots to print, [row][column], true for a black dot. */
    static boolean[][] toDots(Bitmap bitmap, BmpType bmpType) {
        int[][] grey = greyLevels(bitmap);
        int height = grey.length;
        int width = bitmap.getWidth();
        int threshold = 128;
        if (bmpType == BmpType.Grey) {
            long sum = 0;
            for (int[] row : grey) {
                for (int level : row) {
                    sum += level;
                }
            }
            threshold = (int) (sum / Math.max(1, (long) width * height));
        }
        boolean[][] dots = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int level = grey[y][x];
                dots[y][x] = level < threshold;
                if (bmpType == BmpType.Dithering) {
                    // Floyd-Steinberg: spread what this dot gets wrong over the pixels not yet seen.
                    int error = level - (dots[y][x] ? 0 : 255);
                    if (x + 1 < width) grey[y][x + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) grey[y + 1][x - 1] += error * 3 / 16;
                        grey[y + 1][x] += error * 5 / 16;
                        if (x + 1 < width) grey[y + 1][x + 1] += error / 16;
                    }
                }
            }
        }
        return dots;
    }

    /** One row of dots in widthBytes bytes, the first dot offset bits in, highest bit first. */
    static byte[] packRow(boolean[] row, int widthBytes, int offset, boolean zeroIsDot) {
        byte[] packed = new byte[widthBytes];
        for (int x = 0; x < row.length; x++) {
            int bit = x + offset;
            if (row[x] && bit < widthBytes * 8) {
                packed[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        if (zeroIsDot) {
            for (int i = 0; i < widthBytes; i++) {
                packed[i] = (byte) ~packed[i];
            }
        }
        return packed;
    }

    /** Eight dots of one column from row top down, the top one in the highest bit. */
    private static byte columnByte(boolean[][] dots, int x, int top) {
        int value = 0;
        for (int i = 0; i < 8; i++) {
            int y = top + i;
            if (y < dots.length && x < dots[y].length && dots[y][x]) {
                value |= 0x80 >> i;
            }
        }
        return (byte) value;
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** TSPL DOWNLOAD of the image as a 1-bit BMP file, IMAGE.BMP. */
    public static byte[] downLoadBmpToSendTSCData(Bitmap bitmap, BmpType bmpType) {
        boolean[][] dots = toDots(bitmap, bmpType);
        int width = bitmap.getWidth();
        int stride = (width + 31) / 32 * 4;
        int imageSize = stride * dots.length;
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        bmp.write('B');
        bmp.write('M');
        writeInt(bmp, 62 + imageSize, 4);
        writeInt(bmp, 0, 4);
        writeInt(bmp, 62, 4);
        writeInt(bmp, 40, 4);
        writeInt(bmp, width, 4);
        writeInt(bmp, dots.length, 4);
        writeInt(bmp, 1, 2);
        writeInt(bmp, 1, 2);
        writeInt(bmp, 0, 4);
        writeInt(bmp, imageSize, 4);
        writeInt(bmp, 0, 8);
        writeInt(bmp, 2, 4);
        writeInt(bmp, 0, 4);
        // Palette: 0 black, 1 white.
        writeInt(bmp, 0, 4);
        writeInt(bmp, 0xFFFFFF, 4);
        for (int y = dots.length - 1; y >= 0; y--) {
            bmp.writeBytes(packRow(dots[y], stride, 0, true));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("DOWNLOAD \"IMAGE.BMP\"," + bmp.size() + ",").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(bmp.toByteArray());
        out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    /** ESC/POS ESC * m: the image in stripes of 8 dots (m 0, 1) or 24 dots (m 32, 33), each ended by LF. */
    public static byte[] baBmpToSendData(int m, Bitmap bitmap, BmpType bmpType) {
        boolean[][] dots = toDots(bitmap, bmpType);
        int width = bitmap.getWidth();
        int stripe = m >= 32 ? 24 : 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Line spacing of one stripe, so that the stripes join.
        out.writeBytes(new byte[] {0x1B, 0x33, (byte) stripe});
        for (int top = 0; top < dots.length; top += stripe) {
            out.writeBytes(new byte[] {0x1B, 0x2A, (byte) m, (byte) width, (byte) (width >> 8)});
            for (int x = 0; x < width; x++) {
                for (int part = 0; part < stripe; part += 8) {
                    out.write(columnByte(dots, x, top + part));
                }
            }
            out.write(0x0A);
        }
        out.writeBytes(new byte[] {0x1B, 0x32});
        return out.toByteArray();
    }

    /** ESC/POS GS v 0 m: the image as raster rows, placed left, centre or right within pagewidth dots. */
    public static byte[] rasterBmpToSendData(int m, Bitmap bitmap, BmpType bmpType, AlignType alignType, int pagewidth) {
        boolean[][] dots = toDots(bitmap, bmpType);
        int width = bitmap.getWidth();
        int field = Math.max(pagewidth, width);
        int offset;
        switch (alignType) {
            case Center:
                offset = (field - width) / 2;
                break;
            case Right:
                offset = field - width;
                break;
            default:
                offset = 0;
        }
        int widthBytes = (field + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x1D, 0x76, 0x30, (byte) m, (byte) widthBytes, (byte) (widthBytes >> 8),
                (byte) dots.length, (byte) (dots.length >> 8)});
        for (boolean[] row : dots) {
            out.writeBytes(packRow(row, widthBytes, offset, false));
        }
        return out.toByteArray();
    }

    /** ESC/POS GS * x y: the image downloaded in columns of 8-dot bytes, x and y in units of 8 dots. */
    public static byte[] downLoadBmpToSendData(Bitmap bitmap, BmpType bmpType) {
        boolean[][] dots = toDots(bitmap, bmpType);
        int x8 = (bitmap.getWidth() + 7) / 8;
        int y8 = (dots.length + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x1D, 0x2A, (byte) x8, (byte) y8});
        for (int x = 0; x < x8 * 8; x++) {
            for (int part = 0; part < y8; part++) {
                out.write(columnByte(dots, x, part * 8));
            }
        }
        return out.toByteArray();
    }
}
