package net.velberio.plugins.Ticketing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class TicketingUtils {
    private static final String LOG_TAG = "TicketingUtils";

    public static class FlashPassMappings {
        private static final int FLASH_PASS_RECTANGLE = 0;
        private static final int FLASH_PASS_CIRCLE = 1;
        private static final int FLASH_PASS_TRINGLE = 2;
        private static final int FLASH_PASS_ZIG_ZAG = 3;

        public static int getResourceIdForFlashPass(int flashPassID, Context actx) throws Exception {
            if (actx == null) {
                throw new Exception("Param 'ctx' cannot be null");
            }

            Resources res = actx.getResources();
            String packagename = actx.getPackageName();

            // IDs 0 to 3 map to the four drawables. Any other id throws. getIdentifier returns 0
            // when a drawable is absent from the package.
            switch (flashPassID) {
                case FLASH_PASS_RECTANGLE:
                    return res.getIdentifier("mycicero_flashpass_rectangle", "drawable", packagename);
                case FLASH_PASS_CIRCLE:
                    return res.getIdentifier("mycicero_flashpass_circle", "drawable", packagename);
                case FLASH_PASS_TRINGLE:
                    return res.getIdentifier("mycicero_flashpass_triangle", "drawable", packagename);
                case FLASH_PASS_ZIG_ZAG:
                    return res.getIdentifier("mycicero_flashpass_zigzag", "drawable", packagename);
                default:
                    throw new Exception("Cannot find image with id: " + flashPassID);
            }


        }
    }

    private TicketingUtils() {

    }


    public static Bitmap paintImage(Bitmap image, Integer color) {
        if (image == null) {
            throw new NullPointerException(LOG_TAG + ": Ever painted NULL image?");
        }

        if (color == null) {
            throw new NullPointerException(LOG_TAG + ": Ever painted with NULL color?");
        }

        // create a paint object and set the color filter to it
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Using the color as both multiplier and additive term tints the image. For example, a
        // white source pixel saturates to white, while a black one becomes exactly the given
        // color.
        paint.setColorFilter(new LightingColorFilter(color, color));

        // create a blank bitmap with the same dimensions
        Bitmap b = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // draw the bitmap you want to colorize on blank bitmap
        Canvas c = new Canvas(b);
        c.drawBitmap(image, new Matrix(), paint);

        return b;
    }

    /**
     * Decode a bitmap - String and Bitmap utility class
     *
     * @param base64 Base64 encoded image
     */
    public static Bitmap decodeBitmap(String base64) {
        Bitmap bmp = null;

        // An empty string is rejected like null. Base64 input that is not an image decodes to a
        // null Bitmap instead.
        if (base64 == null || base64.length() < 1) {
            throw new NullPointerException(LOG_TAG + ": Can't decode NULL or EMPTY string");
        }

        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return bmp;
    }

    /**
     * Encode a bitmap - String and Bitmap utility class
     *
     * @param bmp image to encode
     * @param format compression format
     */
    public static String encodeBitmap(Bitmap bmp, CompressFormat format) {
        String encoded = null;

        if (bmp == null) {
            throw new NullPointerException(LOG_TAG + ": Can't encode NULL image");
        }

        if (format == null) {
            throw new NullPointerException(LOG_TAG + ": Can't encode NULL format");
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The quality of 100 is ignored for PNG and gives maximum quality for JPEG. NO_WRAP keeps
        // the Base64 output on a single line.
        bmp.compress(format, 100, outputStream);
        encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

        return encoded;
    }

    /**
     * Encode a bitmap into PNG format  - String and Bitmap utility class
     */
    public static String encodeBitmapToPNG(Bitmap bmp) {
        return encodeBitmap(bmp, CompressFormat.PNG);
    }

    /**
     * Encode a bitmap into JPEG format  - String and Bitmap utility class
     */
    public static String encodeBitmapToJPEG(Bitmap bmp) {
        return encodeBitmap(bmp, CompressFormat.JPEG);
    }

    /**
     * Decodes a Base64 image, tints it with the given color and returns it as Base64 PNG
     */
    public static String paintImage(String image, Integer color) {
        Bitmap decoded = decodeBitmap(image);
        Bitmap painted = paintImage(decoded, color);
        return encodeBitmapToPNG(painted);
    }

    /**
     * Tints the image with the given color and returns it as Base64 PNG
     */
    public static String paintImageToBase64(Bitmap image, Integer color) {
        return encodeBitmapToPNG(paintImage(image, color));
    }


    /**
     * Renders the given content as a 240x240 black and white QR code
     */
    public static Bitmap generateQrCode(String url) throws WriterException {
        Log.d("TicketingUtils", "Generating QRCODE");
        com.google.zxing.Writer writer = new MultiFormatWriter();
        int width = 240;
        int height = 240;

        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // lowest error correction level
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

        BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hints);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        int pixels[] = new int[width * height];

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Each module set in the matrix becomes opaque black and every other one opaque
                // white. The pixel index is row-major, so x + y * 240.
                pixels[x + y * width] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static String generateBase64QrCode(String content) throws WriterException {
        // Encoded as JPEG, so the black and white edges may show compression artefacts, unlike the
        // PNG used for FlashPass images.
        return encodeBitmapToJPEG(generateQrCode(content));
    }


}
