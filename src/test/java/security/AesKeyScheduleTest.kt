package security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks AesKeySchedule against the AES-128 expansion: the expanded schedule, the decryption keys
 * in reverse round order, the refusal of a key of another length, and how a word is split into
 * 2-bit pairs.
 */
class AesKeyScheduleTest {
    // FIPS-197, appendix A.1
    private val key = byteArrayOf(0x2b, 0x7e, 0x15, 0x16, 0x28, 0xae.toByte(), 0xd2.toByte(), 0xa6.toByte(),
            0xab.toByte(), 0xf7.toByte(), 0x15, 0x88.toByte(), 0x09, 0xcf.toByte(), 0x4f, 0x3c)
    /**
     * The same key as four ints, each packing four bytes high byte first: 0x2b, 0x7e, 0x15, 0x16
     * give 0x2b7e1516.
     */
    private val cipherKey = intArrayOf(0x2b7e1516, 0x28aed2a6, 0xabf71588.toInt(), 0x09cf4f3c)
    private val lastRoundKey = intArrayOf(0xd014f9a8.toInt(), 0xc9ee2589.toInt(), 0xe13f0cc8.toInt(), 0xb6630ca6.toInt())

    @Test
    fun expandsAnAes128KeyAsFips197Does() {
        // Ten rounds give (10 + 1) × 4 = 44 words, of which the first four are the key itself.
        val roundKey = AesKeySchedule.expandKey(key, 10)

        assertEquals(44, roundKey.size)
        assertArrayEquals(cipherKey, roundKey.copyOfRange(0, 4))
        // Word 4 is the first word the expansion derives rather than copies.
        assertEquals(0xa0fafe17.toInt(), roundKey[4])
        assertArrayEquals(lastRoundKey, roundKey.copyOfRange(40, 44))
    }

    @Test
    fun decryptionKeysRunFromTheLastRoundKeyToTheCipherKey() {
        // The decryption keys list the round keys in reverse order, so the last round key comes
        // first and the cipher key last.
        val decryptionKey = AesKeySchedule.decryptionKeys(key, 10)

        assertArrayEquals(lastRoundKey, decryptionKey.copyOfRange(0, 4))
        assertArrayEquals(cipherKey, decryptionKey.copyOfRange(40, 44))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesAKeyOfAnotherLength() {
        // A 24-byte key is refused even with 12 rounds, so only a 16-byte key is accepted.
        AesKeySchedule.expandKey(ByteArray(24), 12)
    }

    @Test
    fun splitsEachByteIntoBitPairsFromTheLowest() {
        // Bytes are taken lowest first, and each byte's pairs lowest first: 0x1b is 00 01 10 11,
        // giving 3, 2, 1, 0; 0xe4 gives 0, 1, 2, 3; 0x00 gives zeros; 0x80 gives 0, 0, 0, 2.
        val pairs = AesKeySchedule.splitIntoBitPairs(0x8000e41b.toInt())

        assertArrayEquals(byteArrayOf(3, 2, 1, 0), pairs[0])
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), pairs[1])
        assertArrayEquals(byteArrayOf(0, 0, 0, 0), pairs[2])
        assertArrayEquals(byteArrayOf(0, 0, 0, 2), pairs[3])
    }
}
