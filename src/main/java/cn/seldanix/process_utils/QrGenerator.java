/*
 * Turns text into a QR code bitmap with ZXing. The encoder gives a bit matrix, each set bit
 * becomes a black pixel and each clear bit a white one, and the pixel array is then copied into an
 * ARGB_8888 bitmap.
 */
package cn.seldanix.process_utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrGenerator {
    private static final String TAG = QrGenerator.class.getSimpleName();

    // black modules on white; null when encoding fails
    public static Bitmap CreateQrCode(String text, int width, int height) {
        BitMatrix bit_matrix;
        try {
            bit_matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException | IllegalArgumentException e) {
            // IllegalArgumentException from the encoder is caught as well, so callers only need a
            // null check.
            Log.e(TAG, "CreateQrCode(): encode failed: " + e);
            return null;
        }
        // The bitmap takes the matrix's own size, which can differ from the requested width and
        // height.
        int matrix_width = bit_matrix.getWidth();
        int matrix_height = bit_matrix.getHeight();
        int[] pixels = new int[matrix_width * matrix_height];
        for (int y = 0; y < matrix_height; y++) {
            // Pixels are stored row by row: (x, y) lands at y * matrix_width + x, which matches
            // the stride given to setPixels.
            int row_offset = y * matrix_width;
            for (int x = 0; x < matrix_width; x++) {
                pixels[row_offset + x] = bit_matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrix_width, matrix_height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrix_width, 0, 0, matrix_width, matrix_height);
        return bitmap;
    }
}
