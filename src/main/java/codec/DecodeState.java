package codec;

/**
 * State of StringCrypto's pair decoding: the position, the pair and the table cells of its two characters.
 */
public final class DecodeState {
    /**
     * Plain public fields with no checks. Callers keep them consistent.
     */
    public int index;
    public char first;
    public char second;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
}
