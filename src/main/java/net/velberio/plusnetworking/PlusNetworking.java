/*
 * Sends JSON POST requests through OkHttp to a base URL chosen by the Ambiente environment,
 * signing each one with a per-instance nonce and a timestamp. The constructor decodes the client
 * credentials, builds a StringCrypto signer from them, draws the nonce and builds an OkHttpClient,
 * with certificate pins when rules are given. post resolves the base URL through
 * AmbienteSwitchMap, decodes its header names and values with decodeCipher and decodeTable, signs,
 * and enqueues the call. The static initializer must run initDecodeKeys before its first decode,
 * because both decoders read those static keys. The decoders also call helper methods that they
 * look up by reflection and cache in ReflectionCache.methods.
 */
package net.velberio.plusnetworking;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.lang.reflect.Method;
import java.util.UUID;

import net.velberio.plusnetworking.crypto.StringCrypto;

import decoder.CipherState;
import decoder.DecodeState;
import decoder.ReflectionCache;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {
    // Keys and tables used by the string decoders, set in initDecodeKeys()
    private static char cipherCharKey;
    /**
     * When decodeFromBytes is also true, decodeTable takes the bytes path and this flag is not
     * consulted.
     */
    private static boolean decodeFromChars;
    private static int cipherIntKey;
    private static long cipherLongKey;
    private static int alphabetSeed;
    private static char[] alphabet;
    private static boolean decodeFromBytes;
    /**
     * Source of the byte differences that decodeName subtracts, and its length is used as one
     * decodeName shift.
     */
    public static final byte[] nameData = {};
    /**
     * Masked to derive decodeName shifts: 103 & 11 = 3, 103 & 10 = 2 and 103 & 1 = 1.
     */
    public static final int m_base;
    // Counters stepped along the decoding and request paths
    private static int decodeCounter;
    /**
     * Each update has the form (other + constant) % 128, so these counters stay within 0 to 127,
     * and their parity picks branches in post and decodeTable.
     */
    private static int decodeCounterNext;
    private static int flowCounter;
    private static int flowCounterNext;
    /**
     * Media type given to every request body. It is set once, from a decoded string, in the static
     * initializer.
     */
    private static final MediaType JSON;
    private String clientId;
    private String clientSecret;
    /**
     * Passed to hmacSign together with the signed text on every post.
     */
    private String accessToken;
    /**
     * Sent unchanged as the value of the first decoded header in post.
     */
    private String authHeaderValue;
    protected Ambiente environment;
    /**
     * Drawn once per instance, so every post from the same instance carries the same nonce and
     * differs only by timestamp.
     */
    private String nonce;
    private StringCrypto signer;
    private OkHttpClient httpClient;

    static {
        m_base = 103;
        decodeCounter = 0;
        decodeCounterNext = 1;
        flowCounter = 0;
        flowCounterNext = 1;
        // Must come before decodeCipher below: each output char is XORed with cipherLongKey,
        // cipherIntKey and cipherCharKey, which are 0 until initDecodeKeys sets them.
        initDecodeKeys();
        char key = (char) (MotionEvent.axisFromString("") + 25023);
        int seed = 627176579 - Gravity.getAbsoluteGravity(0, 0);
        Object[] mediaType = new Object[1];
        decodeCipher(key, seed, new char[]{}, new char[]{}, new char[]{}, mediaType);
        // OkHttp 3's MediaType.parse returns null for text that is not a valid media type, which
        // would leave JSON null.
        JSON = MediaType.parse(((String) mediaType[0]).intern());
        // After this line flowCounterNext is (0 + 101) % 128 = 101, the value the first post
        // starts from unless a pinning constructor has changed it.
        flowCounterNext = (flowCounter + 101) % 128;
    }

    /**
     * No pinning rules, so the client uses OkHttp's default certificate checks.
     */
    public PlusNetworking(String accessToken, String authHeaderValue, Ambiente environment) {
        this(accessToken, authHeaderValue, environment, null, (byte) 0);
    }

    public PlusNetworking(String accessToken, String authHeaderValue, Ambiente environment, CertificatePinningRule[] certificatePinningRules) {
        this(accessToken, authHeaderValue, environment, certificatePinningRules, (byte) 0);
    }

    /**
     * Shared by both public constructors. The credentials are decoded first because the signer
     * built below takes both of them.
     */
    private PlusNetworking(String accessToken, String authHeaderValue, Ambiente environment, CertificatePinningRule[] certificatePinningRules, byte marker) {
        char key = (char) (-1 - android.os.Process.getGidForName(""));
        int seed = 1388232421 - View.MeasureSpec.getMode(0);
        Object[] decodedId = new Object[1];
        decodeCipher(key, seed, new char[]{}, new char[]{}, new char[]{}, decodedId);
        this.clientId = ((String) decodedId[0]).intern();
        int offset = 127 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
        Object[] decodedSecret = new Object[1];
        decodeTable(offset, null, new byte[]{}, null, decodedSecret);
        this.clientSecret = ((String) decodedSecret[0]).intern();
        this.accessToken = accessToken;
        this.authHeaderValue = authHeaderValue;
        this.environment = environment;
        // A random UUID string, fixed for the life of this instance.
        this.nonce = UUID.randomUUID().toString();
        this.signer = new StringCrypto(this.clientId, this.clientSecret);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A null array leaves the builder without a pinner. An empty array installs a pinner with
        // no pins.
        if (certificatePinningRules != null) {
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            for (CertificatePinningRule rule : certificatePinningRules) {
                flowCounter = (flowCounterNext + 7) % 128;
                // Adds every pin of the rule under its hostname.
                pinnerBuilder.add(rule.hostname, rule.pins);
            }
            clientBuilder.certificatePinner(pinnerBuilder.build());
            flowCounterNext = (flowCounter + 37) % 128;
        }
        // Built once. The pinning setup cannot change after construction.
        this.httpClient = clientBuilder.build();
    }

    /**
     * Builds the URL, three headers and a JSON body from data.toString(), then hands the request
     * to OkHttp asynchronously.
     */
    public final void post(String endpoint, JSONObject data, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        StringBuilder urlBuilder = new StringBuilder();
        // Ordinals the switch map did not assign read as 0 and fall through to the last branch.
        int environmentIndex = AmbienteSwitchMap.INDEX_BY_ORDINAL[this.environment.ordinal()];
        String baseUrl;
        // Index 1, which the map gives Test, and index 2, which it gives Stage, each decode their
        // base URL with decodeTable.
        if (environmentIndex == 1) {
            Object[] decoded = new Object[1];
            decodeTable((KeyEvent.getMaxKeyCode() >> 16) + 127, null, new byte[]{}, null, decoded);
            baseUrl = ((String) decoded[0]).intern();
        } else if (environmentIndex == 2) {
            Object[] decoded = new Object[1];
            decodeTable(ExpandableListView.getPackedPositionChild(0L) + 128, null, new byte[]{}, null, decoded);
            baseUrl = ((String) decoded[0]).intern();
        } else {
            // Example: with flowCounterNext at 101, step is 126, which is even, so the check
            // compares with 3, Prod's index, and Prod decodes its URL with decodeCipher. With an
            // odd step the comparison is with 5.
            int step = flowCounterNext + 25;
            flowCounter = step % 128;
            // The index checked here depends on the parity of the flow counter
            boolean matches = step % 2 == 0 ? environmentIndex == 3 : environmentIndex == 5;
            if (matches) {
                char key = (char) (ViewConfiguration.getWindowTouchSlop() >> 8);
                Object[] decoded = new Object[1];
                decodeCipher(key, KeyEvent.keyCodeFromString(""), new char[]{}, new char[]{}, new char[]{}, decoded);
                baseUrl = ((String) decoded[0]).intern();
            } else {
                // The URL is then the endpoint alone, which OkHttp's url() rejects unless it is
                // itself an absolute http or https URL.
                baseUrl = "";
            }
        }
        // Base and endpoint are joined with no separator, so any slash must already be in one of
        // them.
        Request.Builder builder = requestBuilder.url(urlBuilder.append(baseUrl).append(endpoint).toString());

        float zeroLength = PointF.length(0.0F, 0.0F);
        // The length of (0, 0) is 0, so the sign term is 0 and the key is 23513.
        char authKey = (char) (23513 - (zeroLength > 0.0F ? 1 : zeroLength == 0.0F ? 0 : -1));
        Object[] authHeaderName = new Object[1];
        decodeCipher(authKey, MotionEvent.axisFromString("") + 1, new char[]{}, new char[]{}, new char[]{}, authHeaderName);
        // header() replaces any earlier value under the same name rather than adding a second one.
        builder = builder.header(((String) authHeaderName[0]).intern(), this.authHeaderValue);

        Object[] typeHeaderName = new Object[1];
        decodeTable(127 - TextUtils.getOffsetBefore("", 0), null, new byte[]{}, null, typeHeaderName);
        String typeName = ((String) typeHeaderName[0]).intern();
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        char typeKey = (char) (25023 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1));
        int typeSeed = (ViewConfiguration.getPressedStateDuration() >> 16) + 627176579;
        Object[] typeHeaderValue = new Object[1];
        // Uses the same key and seed form as the static initializer's decode of the media type.
        decodeCipher(typeKey, typeSeed, new char[]{}, new char[]{}, new char[]{}, typeHeaderValue);
        builder = builder.header(typeName, ((String) typeHeaderValue[0]).intern());

        // Current time in milliseconds as a decimal string, so the signed text changes on every
        // call even though the nonce does not.
        String timestamp = "" + System.currentTimeMillis();
        Object[] firstSeparator = new Object[1];
        // The first and third separators use the same offset and input, so within one call they
        // decode to the same text.
        decodeTable(127 - (ViewConfiguration.getTouchSlop() >> 8), null, new byte[]{-75}, null, firstSeparator);
        Object[] secondSeparator = new Object[1];
        decodeTable((KeyEvent.getMaxKeyCode() >> 16) + 127, null, new byte[]{-75}, null, secondSeparator);
        Object[] thirdSeparator = new Object[1];
        decodeTable(127 - (ViewConfiguration.getTouchSlop() >> 8), null, new byte[]{-75}, null, thirdSeparator);
        // Header prefix: primary key, nonce and timestamp, each followed by its decoded separator.
        String nameSpace = this.signer.primaryKey + ((String) firstSeparator[0]).intern() + this.nonce
                + ((String) secondSeparator[0]).intern() + timestamp + ((String) thirdSeparator[0]).intern();
        // The signed text joins the same three parts with no separators, so the separators appear
        // only in the header prefix.
        String signature = this.signer.hmacSign(this.signer.primaryKey + this.nonce + timestamp, this.accessToken);

        float complexToFloat = TypedValue.complexToFloat(0);
        int signatureOffset = 127 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
        Object[] signatureHeaderName = new Object[1];
        decodeTable(signatureOffset, null, new byte[]{}, null, signatureHeaderName);
        // The header value is the prefix followed directly by the signature.
        builder = builder.header(((String) signatureHeaderName[0]).intern(), nameSpace + signature);
        RequestBody requestBody = RequestBody.create(JSON, data.toString());
        Request request = builder.post(requestBody).build();
        // enqueue returns at once. OkHttp later calls the callback on its dispatcher thread with
        // either the response or the failure.
        this.httpClient.newCall(request).enqueue(callback);
        flowCounter = (flowCounterNext + 59) % 128;
    }

    // Decodes a string with a rolling character cipher; the result is stored in result[0].
    private static void decodeCipher(char key, int seed, char[] input, char[] charTable, char[] keyChars, Object[] result) {
        // Any failure, including unwrapped reflective ones, leaves through rethrow, so checked
        // exceptions reach the caller undeclared.
        try {
            CipherState state = new CipherState();
            int keyLength = keyChars.length;
            char[] work = new char[keyLength];
            int tableLength = charTable.length;
            char[] table = new char[tableLength];
            // Works on copies, so the caller's arrays stay unchanged and each call starts from the
            // same material.
            System.arraycopy(keyChars, 0, work, 0, keyLength);
            System.arraycopy(charTable, 0, table, 0, tableLength);
            // The key is folded into the first work char and the seed is added to the third table
            // char, so the same arrays give different output for different key and seed.
            work[0] ^= key;
            table[2] += (char) seed;
            int outputLength = input.length;
            char[] output = new char[outputLength];
            state.index = 0;
            // Produces one output char per input char. state.index also feeds the reflective
            // helpers and is advanced at the end of each pass.
            while (state.index < outputLength) {
                int tableIndex;
                try {
                    // Looked up under a fixed int key. The first call loads the class and method,
                    // and later calls reuse the cached Method.
                    Object method = ReflectionCache.methods.get(610468642);
                    if (method == null) {
                        method = ((Class) ReflectionCache.loadClass(756
                                - (ViewConfiguration.getFadingEdgeLength() >> 16),
                                19 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                                (char) (ViewConfiguration.getTouchSlop() >> 8))).getMethod("", Object.class);
                        ReflectionCache.methods.put(610468642, method);
                    }
                    tableIndex = (Integer) ((Method) method).invoke(null, new Object[]{state});
                } catch (Throwable e) {
                    // An exception thrown inside an invoked helper arrives wrapped. Its cause is
                    // thrown instead, so the caller sees the helper's own exception, and failures
                    // with no cause are rethrown as they are.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int workIndex;
                try {
                    Object method = ReflectionCache.methods.get(1808760340);
                    if (method == null) {
                        Class target = (Class) ReflectionCache.loadClass((byte) KeyEvent.getModifierMetaStateMask()
                                + 162, View.getDefaultSize(0, 0) + 39,
                                (char) (10964 - ExpandableListView.getPackedPositionGroup(0L)));
                        byte start = (byte) 0;
                        Object[] name = new Object[1];
                        decodeName((byte) 8, start, start, name);
                        method = target.getMethod((String) name[0], Object.class);
                        ReflectionCache.methods.put(1808760340, method);
                    }
                    workIndex = (Integer) ((Method) method).invoke(null, new Object[]{state});
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The work array is read cyclically through index % 4.
                int mixed = work[state.index % 4] * 32718;
                char tableChar = table[tableIndex];
                try {
                    Object[] args = new Object[3];
                    args[2] = (int) tableChar;
                    args[1] = mixed;
                    args[0] = state;
                    Object method = ReflectionCache.methods.get(-882729262);
                    if (method == null) {
                        Class target = (Class) ReflectionCache.loadClass(473
                                - ExpandableListView.getPackedPositionChild(0L),
                                3 - (ViewConfiguration.getWindowTouchSlop() >> 8),
                                (char) (-1 - TextUtils.lastIndexOf("", '0', 0)));
                        byte shift = (byte) nameData.length;
                        byte start = (byte) (shift - 4);
                        Object[] name = new Object[1];
                        decodeName(shift, start, start, name);
                        method = target.getMethod((String) name[0], Object.class, int.class, int.class);
                        ReflectionCache.methods.put(-882729262, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int mixedWork = work[workIndex] * 32718;
                char nextTableChar = table[tableIndex];
                char charValue;
                try {
                    Object[] args = new Object[2];
                    args[1] = (int) nextTableChar;
                    args[0] = mixedWork;
                    Object method = ReflectionCache.methods.get(754302759);
                    if (method == null) {
                        int classId = 507 - TextUtils.lastIndexOf("", '0', 0, 0);
                        int classLength = Color.blue(0) + 25;
                        float minVolume = AudioTrack.getMinVolume();
                        Class target = (Class) ReflectionCache.loadClass(classId, classLength,
                                (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1));
                        byte shift = (byte) (m_base & 0xb);
                        byte start = (byte) (shift - 3);
                        Object[] name = new Object[1];
                        decodeName(shift, start, start, name);
                        method = target.getMethod((String) name[0], int.class, int.class);
                        ReflectionCache.methods.put(754302759, method);
                    }
                    charValue = (Character) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // Both arrays are written at workIndex, so each later char depends on the ones
                // already produced.
                table[workIndex] = charValue;
                work[workIndex] = state.value;
                int position = state.index;
                char inputChar = input[state.index];
                // The output char is the work char XOR the input char XOR the three keys, each
                // XORed with the same 64-bit constant. The cast keeps the low 16 bits.
                output[position] = (char) (int) (work[workIndex] ^ inputChar
                        ^ (cipherLongKey ^ 0xbb6bfc0cfbf3dcecL) ^ (int) (cipherIntKey ^ 0xbb6bfc0cfbf3dcecL)
                        ^ (char) (int) (cipherCharKey ^ 0xbb6bfc0cfbf3dcecL));
                state.index++;
                decodeCounter = (decodeCounterNext + 85) % 128;
            }
            String decoded = new String(output);
            decodeCounterNext = (decodeCounter + 93) % 128;
            result[0] = decoded;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes a string by looking up reversed indices in the alphabet table; the result is stored in result[0].
    private static void decodeTable(int offset, char[] chars, byte[] bytes, int[] ints, Object[] result) {
        // Remaps the alphabet, derives a shift from alphabetSeed, then reads the chosen input
        // array in reverse. Each entry is turned into an alphabet index by the offset, and the
        // indexed char minus the shift becomes the output char.
        try {
            DecodeState state = new DecodeState();
            char[] table = PlusNetworking.alphabet;
            // A null alphabet skips the remapping and the raw table is indexed directly.
            if (table != null) {
                int step = decodeCounterNext + 51;
                decodeCounter = step % 128;
                int length = table.length;
                char[] mapped = new char[length];
                int index = step % 2 != 0 ? 1 : 0;
                while (index < length) {
                    char tableChar = table[index];
                    char charValue;
                    try {
                        Object method = ReflectionCache.methods.get(-343048796);
                        if (method == null) {
                            Class target = (Class) ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0',
                                    0) + 134, MotionEvent.axisFromString("") + 14,
                                    (char) (ExpandableListView.getPackedPositionGroup(0L) + 10617));
                            byte shift = (byte) 0;
                            Object[] name = new Object[1];
                            decodeName(shift, shift, shift, name);
                            method = target.getMethod((String) name[0], int.class);
                            ReflectionCache.methods.put(-343048796, method);
                        }
                        charValue = (Character) ((Method) method).invoke(null, new Object[]{(int) tableChar});
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    mapped[index] = charValue;
                    index++;
                }
                // Only the local reference is replaced. The static alphabet keeps its original
                // chars.
                table = mapped;
            }
            int seed = PlusNetworking.alphabetSeed;
            int shiftValue;
            try {
                Object method = ReflectionCache.methods.get(1485807560);
                if (method == null) {
                    int classId = 118 - Color.green(0);
                    int classLength = ExpandableListView.getPackedPositionGroup(0L) + 15;
                    float zeroLength = PointF.length(0.0F, 0.0F);
                    Class target = (Class) ReflectionCache.loadClass(classId, classLength,
                            (char) (43614 - (zeroLength > 0.0F ? 1 : zeroLength == 0.0F ? 0 : -1)));
                    byte shift = (byte) (m_base & 0xa);
                    byte start = (byte) (shift - 2);
                    Object[] name = new Object[1];
                    decodeName(shift, start, start, name);
                    method = target.getMethod((String) name[0], int.class);
                    ReflectionCache.methods.put(1485807560, method);
                }
                // Computed once per call and subtracted from every output char.
                shiftValue = (Integer) ((Method) method).invoke(null, new Object[]{seed});
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // The flags pick the path: bytes first, then chars, otherwise ints. With the values
            // initDecodeKeys sets, the bytes path is taken.
            if (!decodeFromBytes) {
                if (decodeFromChars) {
                    decodeCounterNext = (decodeCounter + 17) % 128;
                    state.length = chars.length;
                    char[] output = new char[state.length];
                    state.index = 0;
                    while (state.index < state.length) {
                        // Reads chars from the end and subtracts the offset to get the alphabet
                        // index.
                        output[state.index] = (char) (table[chars[state.length - 1
                                - state.index] - offset] - shiftValue);
                        try {
                            Object[] args = new Object[2];
                            args[1] = state;
                            args[0] = state;
                            Object method = ReflectionCache.methods.get(-308685520);
                            if (method == null) {
                                int classId = Color.green(0) + 545;
                                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                Class target = (Class) ReflectionCache.loadClass(classId,
                                        (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)
                                        + 4, (char) (Gravity.getAbsoluteGravity(0, 0) + 31949));
                                byte shift = (byte) (m_base & 1);
                                byte start = (byte) (shift - 1);
                                Object[] name = new Object[1];
                                decodeName(shift, start, start, name);
                                method = target.getMethod((String) name[0], Object.class, Object.class);
                                ReflectionCache.methods.put(-308685520, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                    }
                    result[0] = new String(output);
                    return;
                }
                int next = 0;
                state.length = ints.length;
                char[] output = new char[state.length];
                while (true) {
                    state.index = next;
                    if (state.index >= state.length) {
                        break;
                    }
                    // Same reversed lookup as the chars path, but the index is advanced here.
                    output[state.index] = (char) (table[ints[state.length - 1
                            - state.index] - offset] - shiftValue);
                    next = state.index + 1;
                }
                result[0] = new String(output);
                return;
            }
            // Bytes are read from the end, and the offset is added. Example: for bytes {-75} with
            // offset 127, the single output char is table[52] minus shiftValue.
            state.length = bytes.length;
            char[] output = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                decodeCounter = (decodeCounterNext + 65) % 128;
                output[state.index] = (char) (table[bytes[state.length - 1
                        - state.index] + offset] - shiftValue);
                try {
                    Object[] args = new Object[2];
                    args[1] = state;
                    args[0] = state;
                    Object method = ReflectionCache.methods.get(-308685520);
                    if (method == null) {
                        Class target = (Class) ReflectionCache.loadClass(545 - TextUtils.getTrimmedLength(""),
                                2 - TextUtils.lastIndexOf("", '0', 0),
                                (char) (ExpandableListView.getPackedPositionGroup(0L) + 31949));
                        byte shift = (byte) (m_base & 1);
                        byte start = (byte) (shift - 1);
                        Object[] name = new Object[1];
                        decodeName(shift, start, start, name);
                        method = target.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.methods.put(-308685520, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
            String decoded = new String(output);
            decodeCounterNext = (decodeCounter + 21) % 128;
            result[0] = decoded;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Builds a reflective method name from nameData; the result is stored in result[0].
    private static void decodeName(byte shift, byte start, int lengthSeed, Object[] result) {
        // The name has length 1 - lengthSeed * 4 and starts at 105 - shift. Each later byte
        // subtracts the next nameData entry, reading from 4 - start * 3.
        byte[] data = nameData;
        int position = 4 - start * 3;
        int length = 1 - lengthSeed * 4;
        // Example: the call with shift 8, start 0 and lengthSeed 0 gives length 1, so the loop
        // writes one byte and returns before reading data.
        int value = 105 - shift;
        byte[] name = new byte[length];
        int index = -1;
        int last = length - 1;
        // For null data the start value drops by last and reading begins one entry later.
        if (data == null) {
            value += -last;
            position++;
            index = -1;
        }
        while (true) {
            index++;
            name[index] = (byte) value;
            if (index == last) {
                // This String constructor puts 0 in the high byte of every char, so a negative
                // byte becomes a char from 0x80 to 0xFF.
                result[0] = new String(name, 0);
                return;
            }
            value += -data[position];
            position++;
        }
    }

    /**
     * Sets the cipher keys, both path flags and an empty alphabet. Called from the static
     * initializer, and calling it again restores the same values.
     */
    static void initDecodeKeys() {
        cipherIntKey = -67904276;
        cipherCharKey = '\uf565';
        cipherLongKey = -4941579033412117268L;
        decodeFromChars = true;
        decodeFromBytes = true;
        alphabetSeed = -228803086;
        alphabet = new char[]{};
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable passes the compile-time check. The
        // RuntimeException return type lets callers write throw rethrow(...), although the method
        // always throws and never returns.
        throw (T) thrown;
    }
}
