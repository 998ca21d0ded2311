package decoder;

/**
 * State that PlusNetworking's character cipher hands to the methods of the hidden class table.
 */
public final class CipherState {
    /**
     * Plain public fields: any method handed the instance can change them.
     */
    public int index;
    public char value;
}
