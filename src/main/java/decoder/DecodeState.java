package decoder;

/**
 * Position and length of PlusNetworking's table decoding.
 */
public final class DecodeState {
    /**
     * Both start at zero and are never checked against each other.
     */
    public int index;
    public int length;
}
