package net.velberio.plusnetworking.crypto;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import codec.ClassRegistry;
import codec.DecodeState;

public final class StringCrypto {
    public static final byte[] nameData = new byte[]{};
    public static final int cipherKey = 131;
    private static final Charset charset;
    private static char[] seedTable;
    private static char seedChar;
    public String primaryKey;
    private String encryptedSecret;
    private static int decodeCounter = 0;
    private static int decodeCounterNext = 1;
    private static int flowCounter = 0;
    private static int flowCounterNext = 1;

    static {
        initSeeds();
        char[] encoded = {};
        int length = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 5;
        byte offset = (byte) (38 - (ViewConfiguration.getTouchSlop() >> 8));
        Object[] result = new Object[1];
        decode(encoded, length, offset, result);
        charset = Charset.forName(((String) result[0]).intern());
        int counter = flowCounter + 87;
        flowCounterNext = counter % 128;
        if ((counter % 2 == 0 ? 0 : 1) != 1) {
            int trap = 73 / 0;
        }
    }

    // Decodes an encoded character array into a string, stored in result[0].
    private static void decode(char[] encoded, int length, byte offset, Object[] result) {
        try {
            DecodeState state = new DecodeState();
            char[] table = seedTable;
            if (table != null) {
                int size = table.length;
                char[] decodedTable = new char[size];
                int position = 0;
                while (position < size) {
                    int counter = decodeCounterNext + 27;
                    decodeCounter = counter % 128;
                    if ((counter % 2 != 0 ? 1 : 0) != 1) {
                        char decoded;
                        try {
                            Object[] args = {(int) table[position]};
                            Object method = ClassRegistry.methodCache.get(-241635949);
                            if (method == null) {
                                long uptimeMillis = SystemClock.uptimeMillis();
                                Class type = (Class) ClassRegistry.loadClass((uptimeMillis < 0L ? -1
                                        : uptimeMillis == 0L ? 0 : 1) + 544,
                                        (android.os.Process.getThreadPriority(0) + 20 >> 6) + 3,
                                        (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 31949));
                                byte zero = (byte) 0;
                                Object[] name = new Object[1];
                                decodeName(zero, zero, zero, name);
                                method = type.getMethod((String) name[0], int.class);
                                ClassRegistry.methodCache.put(-241635949, method);
                            }
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        decodedTable[position] = decoded;
                        position++;
                        continue;
                    }
                    char decoded;
                    try {
                        Object[] args = {(int) table[position]};
                        Object method = ClassRegistry.methodCache.get(-241635949);
                        if (method == null) {
                            int id = 544 - (byte) KeyEvent.getModifierMetaStateMask();
                            long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                            float scrollFriction = ViewConfiguration.getScrollFriction();
                            Class type = (Class) ClassRegistry.loadClass(id,
                                    2 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1),
                                    (char) (31950 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)));
                            byte zero = (byte) 0;
                            Object[] name = new Object[1];
                            decodeName(zero, zero, zero, name);
                            method = type.getMethod((String) name[0], int.class);
                            ClassRegistry.methodCache.put(-241635949, method);
                        }
                        decoded = (Character) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    decodedTable[position] = decoded;
                    position /= 0;
                }
                table = decodedTable;
            }
            char key;
            try {
                Object[] args = {(int) seedChar};
                Object method = ClassRegistry.methodCache.get(-241635949);
                if (method == null) {
                    int id = Color.alpha(0) + 545;
                    int size = (ViewConfiguration.getTapTimeout() >> 16) + 3;
                    float maxVolume = AudioTrack.getMaxVolume();
                    Class type = (Class) ClassRegistry.loadClass(id, size,
                            (char) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 31948));
                    byte zero = (byte) 0;
                    Object[] name = new Object[1];
                    decodeName(zero, zero, zero, name);
                    method = type.getMethod((String) name[0], int.class);
                    ClassRegistry.methodCache.put(-241635949, method);
                }
                key = (Character) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            char[] output = new char[length];
            int pairLength;
            // An odd trailing character is only shifted by the offset
            if ((length % 2 != 0 ? 48 : 62) != 62) {
                pairLength = length - 1;
                output[pairLength] = (char) (encoded[pairLength] - offset);
            } else {
                pairLength = length;
            }
            if ((pairLength > 1 ? 78 : 39) == 78) {
                int counter = decodeCounter + 21;
                decodeCounterNext = counter % 128;
                state.index = 0;
                // Characters are decoded in pairs through the table
                while (state.index < pairLength) {
                    state.first = encoded[state.index];
                    state.second = encoded[state.index + 1];
                    if (state.first == state.second) {
                        output[state.index] = (char) (state.first - offset);
                        output[state.index + 1] = (char) (state.second - offset);
                    } else {
                        int column;
                        try {
                            Object[] args = new Object[13];
                            args[12] = state;
                            args[11] = (int) key;
                            args[10] = state;
                            args[9] = state;
                            args[8] = (int) key;
                            args[7] = state;
                            args[6] = state;
                            args[5] = (int) key;
                            args[4] = state;
                            args[3] = state;
                            args[2] = (int) key;
                            args[1] = state;
                            args[0] = state;
                            Object method = ClassRegistry.methodCache.get(577003771);
                            if (method == null) {
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                Class type = (Class) ClassRegistry.loadClass(116
                                        - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1),
                                        View.combineMeasuredStates(0, 0) + 3,
                                        (char) (10772 - (ViewConfiguration.getScrollDefaultDelay() >> 16)));
                                byte zero = (byte) 0;
                                byte one = (byte) (zero + 1);
                                Object[] name = new Object[1];
                                decodeName(zero, one, (byte) (one - 1), name);
                                method = type.getMethod((String) name[0], Object.class, Object.class, int.class,
                                        Object.class, Object.class, int.class, Object.class, Object.class, int.class,
                                        Object.class, Object.class, int.class, Object.class);
                                ClassRegistry.methodCache.put(577003771, method);
                            }
                            column = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        if ((column == state.secondColumn ? 1 : 0) != 1) {
                            if (state.firstRow == state.secondRow) {
                                state.firstColumn = (state.firstColumn + key - 1) % key;
                                state.secondColumn = (state.secondColumn + key - 1) % key;
                                int firstPosition = state.firstRow * key + state.firstColumn;
                                int secondPosition = state.secondRow * key + state.secondColumn;
                                output[state.index] = table[firstPosition];
                                output[state.index + 1] = table[secondPosition];
                                int rowCounter = decodeCounter + 95;
                                decodeCounterNext = rowCounter % 128;
                            } else {
                                int firstPosition = state.firstRow * key + state.secondColumn;
                                int secondPosition = state.secondRow * key + state.firstColumn;
                                output[state.index] = table[firstPosition];
                                output[state.index + 1] = table[secondPosition];
                            }
                        } else {
                            int firstPosition;
                            try {
                                Object[] args = new Object[11];
                                args[10] = state;
                                args[9] = (int) key;
                                args[8] = state;
                                args[7] = (int) key;
                                args[6] = (int) key;
                                args[5] = state;
                                args[4] = state;
                                args[3] = (int) key;
                                args[2] = (int) key;
                                args[1] = state;
                                args[0] = state;
                                Object method = ClassRegistry.methodCache.get(1911781482);
                                if (method == null) {
                                    method = ((Class) ClassRegistry.loadClass(ImageFormat.getBitsPerPixel(0)
                                            + 695, (ViewConfiguration.getDoubleTapTimeout() >> 16) + 22,
                                            (char) (-16777216 - Color.rgb(0, 0, 0))))
                                            .getMethod("", Object.class, Object.class, int.class, int.class,
                                            Object.class, Object.class, int.class, int.class, Object.class, int.class,
                                            Object.class);
                                    ClassRegistry.methodCache.put(1911781482, method);
                                }
                                firstPosition = (Integer) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw e;
                            }
                            int secondPosition = state.secondRow * key + state.secondColumn;
                            output[state.index] = table[firstPosition];
                            output[state.index + 1] = table[secondPosition];
                        }
                    }
                    state.index += 2;
                }
            }
            for (int position = 0; position < length; position++) {
                int counter = decodeCounter + 21;
                decodeCounterNext = counter % 128;
                output[position] ^= 0x359a;
            }
            result[0] = new String(output);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public StringCrypto(String primaryKey, String encryptedSecret) {
        this.primaryKey = primaryKey;
        this.encryptedSecret = encryptedSecret;
    }

    // Derives a key from the digest of the given secret, truncated or padded to 32 bytes.
    private static SecretKeySpec buildKeySpec(String secret) {
        int parityMarker;
        SecretKeySpec spec;
        try {
            byte[] bytes = secret.getBytes(charset);
            parityMarker = 7;
            char[] encodedDigest = {};
            int digestLength = (android.os.Process.myPid() >> 22) + 7;
            byte digestOffset = (byte) (1 - (ViewConfiguration.getPressedStateDuration() >> 16));
            Object[] digestName = new Object[1];
            decode(encodedDigest, digestLength, digestOffset, digestName);
            byte[] digest = Arrays.copyOf(MessageDigest.getInstance(((String) digestName[0]).intern()).digest(bytes), 32);
            char[] encodedAlgorithm = {};
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int algorithmLength = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 19;
            byte algorithmOffset = (byte) (64 - TextUtils.indexOf("", '0', 0, 0));
            Object[] algorithmName = new Object[1];
            decode(encodedAlgorithm, algorithmLength, algorithmOffset, algorithmName);
            String algorithm = ((String) algorithmName[0]).intern();
            spec = new SecretKeySpec(digest, algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        int counter = flowCounter + 87;
        flowCounterNext = counter % 128;
        if ((counter % 2 != 0 ? 19 : parityMarker) != 19) {
            int length = ((Object[]) null).length;
            return spec;
        }
        return spec;
    }

    // Decrypts a payload made of the cipher text and the IV, both Base64, joined by a separator.
    private static String decryptPayload(String payload, String secret) {
        try {
            SecretKeySpec spec = buildKeySpec(secret);
            char[] encodedSeparator = {'\u3604'};
            int separatorLength = (ViewConfiguration.getFadingEdgeLength() >> 16) + 1;
            byte separatorOffset = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 77);
            Object[] separator = new Object[1];
            decode(encodedSeparator, separatorLength, separatorOffset, separator);
            String[] parts = payload.split(((String) separator[0]).intern());
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(parts[0], Base64.NO_WRAP);
            char[] encodedTransformation = {};
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int transformationLength = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 19;
            byte transformationOffset = (byte) (65 - View.resolveSizeAndState(0, 0, 0));
            Object[] transformation = new Object[1];
            decode(encodedTransformation, transformationLength, transformationOffset, transformation);
            Cipher cipher = Cipher.getInstance(((String) transformation[0]).intern());
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] plainText = cipher.doFinal(cipherText);
            return new String(plainText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
        } catch (Exception e) {
            e.getMessage();
        }
        int counter = flowCounterNext + 65;
        flowCounter = counter % 128;
        return null;
    }

    // Builds a short string from the static byte table, stored in result[0].
    private static void decodeName(int start, byte step, byte size, Object[] result) {
        int length = size * 2 + 1;
        byte[] source = nameData;
        int value = step * 3 + 106;
        int sourceIndex = 3 - start * 4;
        byte[] bytes = new byte[length];
        int position;
        if (source == null) {
            position = 0;
            value = sourceIndex + -value;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            sourceIndex++;
            bytes[position] = (byte) value;
            if (next == length) {
                result[0] = new String(bytes, 0);
                return;
            }
            byte delta = source[sourceIndex];
            position = next;
            value += -delta;
        }
    }

    static void initSeeds() {
        seedTable = new char[]{};
        seedChar = '\u3e72';
    }

    // Signs the message with an HMAC keyed by the decrypted secret, Base64 encoded.
    public final String hmacSign(String message, String secret) {
        int parityMarker;
        String signature;
        try {
            byte[] keyBytes = decryptPayload(this.encryptedSecret, secret).getBytes();
            char[] encodedKeyAlgorithm = new char[8];
            parityMarker = 0;
            encodedKeyAlgorithm[0] = '\u0006';
            encodedKeyAlgorithm[1] = '\f';
            encodedKeyAlgorithm[2] = '\u0006';
            encodedKeyAlgorithm[3] = '\t';
            encodedKeyAlgorithm[4] = '\u0012';
            encodedKeyAlgorithm[5] = '\u0006';
            encodedKeyAlgorithm[6] = '#';
            encodedKeyAlgorithm[7] = ' ';
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int keyAlgorithmLength = 9 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            byte keyAlgorithmOffset = (byte) ((ViewConfiguration.getDoubleTapTimeout() >> 16) + 26);
            Object[] keyAlgorithm = new Object[1];
            decode(encodedKeyAlgorithm, keyAlgorithmLength, keyAlgorithmOffset, keyAlgorithm);
            String algorithm = ((String) keyAlgorithm[0]).intern();
            SecretKeySpec spec = new SecretKeySpec(keyBytes, algorithm);
            char[] encodedMacAlgorithm = {};
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int macAlgorithmLength = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 7;
            byte macAlgorithmOffset = (byte) (26 - KeyEvent.getDeadChar(0, 0));
            Object[] macAlgorithm = new Object[1];
            decode(encodedMacAlgorithm, macAlgorithmLength, macAlgorithmOffset, macAlgorithm);
            Mac mac = Mac.getInstance(((String) macAlgorithm[0]).intern());
            mac.init(spec);
            signature = Base64.encodeToString(mac.doFinal(message.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        int counter = flowCounterNext + 113;
        flowCounter = counter % 128;
        if ((counter % 2 != 0 ? 1 : parityMarker) != 1) {
            return signature;
        }
        int length = ((Object[]) null).length;
        return signature;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
