/*
 * Test helpers that turn a plugin's base64 answer into a Bitmap, read its image type from the
 * header alone, or use ZXing to read the text of a QR code drawn in a Bitmap.
 */
package net.velberio.muvt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads back the images that plugins answer as base64.
 */
public final class Images {

    private Images() {
    }

    public static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String mimeType(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated; outMimeType, such as image/jpeg,
        // stays null for bytes BitmapFactory can't identify.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outMimeType;
    }

    public static String readQrCode(Bitmap image) throws Exception {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Copies the ARGB pixels row by row, with the image width as the stride, into the layout
        // RGBLuminanceSource expects.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // decode throws when no QR code is found, so a caller fails instead of getting null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
