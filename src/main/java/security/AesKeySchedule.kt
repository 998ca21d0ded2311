/*
 * Builds the AES lookup tables once, when the companion object loads, and expands a 16-byte key
 * into encryption or decryption round keys. The init block fills sBox by walking GF(2^8), derives
 * invSBox from it, and then builds the four inverse MixColumns tables and the round constants.
 * expandKey reads sBox and rcon. decryptionKeys runs expandKey, then reverses its words and passes
 * some of them through tableMix. After init, all of these tables are shared and only read.
 */
package security

// AES S-boxes, round constants, inverse MixColumns tables and key schedules
class AesKeySchedule {
    companion object {
        internal val sBox: ByteArray
        internal val invSBox: ByteArray
        internal val t0: IntArray
        internal val t1: IntArray
        internal val t2: IntArray
        internal val t3: IntArray
        internal val rcon: IntArray
        /**
         * BYTE, MASK and HIGH_BIT are declared above the init block, so they are already set when
         * it runs, because companion properties initialise in text order.
         */
        private val BYTE: Int = java.lang.Byte.SIZE
        private val MASK: Int = 0xff
        private val HIGH_BIT: Int = 1 shl BYTE - 1

        /**
         * Returns 4*(rounds+1) big-endian words. Each group of four words after the first uses one
         * rcon entry, so rounds can be at most 10: with 10 rounds there are 44 words and rcon
         * indices 0 to 9 are used.
         */
        internal fun expandKey(key: ByteArray, rounds: Int): IntArray {
            if (key.size != 16) {
                throw IllegalArgumentException()
            }
            val roundKeyBits = 128 * (rounds + 1)
            val roundKeyWords = roundKeyBits / Integer.SIZE
            val roundKey = IntArray(roundKeyWords)
            // Key is stored as big endian words
            var i = 0
            var j = 0
            while (i < 4) {
                roundKey[i] = ((key[j++].toInt() and MASK) shl 3 * BYTE) or ((key[j++].toInt() and MASK) shl 2 * BYTE) or ((key[j++].toInt() and MASK) shl BYTE) or (key[j++].toInt() and MASK)
                i++
            }
            var rconIndex = 0
            var k = 0

            while (i < roundKeyWords) {
                var temp = roundKey[i - 1]
                // k counts down from 4, so the core transform is applied to word 4 and every
                // fourth word after it. Each other word is the XOR of the previous word and the
                // word four places back.
                if (k == 0) {
                    // RotWord and SubWord, then the round constant
                    temp = ((sBox[temp ushr 16 and MASK].toInt() and MASK) shl 3 * BYTE) or ((sBox[temp ushr 8 and MASK].toInt() and MASK) shl 2 * BYTE) or ((sBox[temp and MASK].toInt() and MASK) shl BYTE) or (sBox[temp ushr 24].toInt() and MASK)
                    temp = temp xor rcon[rconIndex]

                    rconIndex++

                    k = 4
                }

                roundKey[i] = roundKey[i - 4] xor temp

                i++
                k--
            }

            return roundKey
        }

        internal fun decryptionKeys(key: ByteArray, rounds: Int): IntArray {
            return decryptionKeys(key, expandKey(key, rounds), rounds)
        }

        /**
         * Emits the round keys in reverse order, as the equivalent inverse cipher requires. With
         * 10 rounds, slots 0-3 get words 40-43 and slots 40-43 get words 0-3, both unchanged. The
         * nine groups in between go through tableMix.
         */
        private fun decryptionKeys(key: ByteArray, roundKey: IntArray, rounds: Int): IntArray {
            if (key.size != 16) {
                throw IllegalArgumentException()
            }

            val decryptionKey = IntArray((rounds + 1) * 4)
            var k = rounds * 4

            decryptionKey[0] = roundKey[k]
            decryptionKey[1] = roundKey[k + 1]
            decryptionKey[2] = roundKey[k + 2]
            decryptionKey[3] = roundKey[k + 3]

            k -= 4
            var i = 4
            var j = 1

            while (j < rounds) {
                decryptionKey[i] = tableMix(roundKey[k])
                decryptionKey[i + 1] = tableMix(roundKey[k + 1])
                decryptionKey[i + 2] = tableMix(roundKey[k + 2])
                decryptionKey[i + 3] = tableMix(roundKey[k + 3])
                k -= 4
                i += 4
                j++
            }

            decryptionKey[i] = roundKey[k]
            decryptionKey[i + 1] = roundKey[k + 1]
            decryptionKey[i + 2] = roundKey[k + 2]
            decryptionKey[i + 3] = roundKey[k + 3]

            return decryptionKey
        }

        // Applies InvMixColumns to a round key word through the S-box indexed tables
        private fun tableMix(v: Int): Int {
            // Indexing by sBox undoes the table layout: t0[sBox[x]] holds the InvMixColumns column
            // for byte x, so each lookup gives that byte's share for its row.
            val r0 = t0[sBox[v ushr 24].toInt() and MASK]
            val r1 = t1[sBox[v ushr 16 and MASK].toInt() and MASK]
            val r2 = t2[sBox[v ushr 8 and MASK].toInt() and MASK]
            val r3 = t3[sBox[v and MASK].toInt() and MASK]
            return r0 xor r1 xor r2 xor r3
        }

        /**
         * Splits each byte of value, least significant byte first, into four 2-bit fields from low
         * to high. A low byte of 0xE4 gives [0, 1, 2, 3]. The and(3) masks ignore any bits of b
         * above the current byte.
         */
        fun splitIntoBitPairs(value: Int): Array<ByteArray> {
            val arrays = Array(4) { _ -> ByteArray(4) }
            var b: Int
            for (i in 0..3) {
                b = value ushr i * BYTE
                arrays[i] = byteArrayOf(b.and(3).toByte(),   //bits 0-1
                        b.shr(2).and(3).toByte(), //bits 2-3
                        b.shr(4).and(3).toByte(), //bits 4-5
                        b.shr(6).and(3).toByte()) //bits 6-7
            }
            return arrays
        }

        init {
            sBox = ByteArray(1 shl BYTE)

            invSBox = ByteArray(1 shl BYTE)
            initSBox()
            for (i in sBox.indices) {
                invSBox[sBox[i].toInt() and MASK] = i.toByte()
            }
            // Inverse MixColumns tables, indexed by the S-box output
            t0 = IntArray(sBox.size)
            t1 = IntArray(sBox.size)
            t2 = IntArray(sBox.size)
            t3 = IntArray(sBox.size)
            for (i in sBox.indices) {
                val s = sBox[i].toInt() and MASK
                val s2 = xtime(i)
                val s4 = xtime(s2)
                val s8 = xtime(s4)
                val s9 = s8 xor i
                // 14, 9, 13 and 11 times i
                t0[s] = ((s2 xor s4 xor s8) shl 3 * BYTE) or (s9 shl 2 * BYTE) or ((s9 xor s4) shl BYTE) or (s9 xor s2)
                // t1, t2 and t3 are t0 rotated right by one, two and three bytes.
                t1[s] = t0[s] ushr BYTE or (t0[s] shl 3 * BYTE)
                t2[s] = t0[s] ushr 2 * BYTE or (t0[s] shl 2 * BYTE)
                t3[s] = t0[s] ushr 3 * BYTE or (t0[s] shl BYTE)
            }
            // AES round constants
            rcon = IntArray(10)
            initRcon(0x11b)
        }

        private fun initSBox() {

            var p = 1
            var q = 1
            do {
                // p is multiplied by 3, q divided by 3 in GF(2^8)
                p = (p xor (p shl 1) xor (if (p and HIGH_BIT != 0) 0x1b else 0)) and MASK
                q = q xor (q shl 1)
                q = q xor (q shl 2)
                q = q xor (q shl 4)
                q = q and MASK
                q = q xor (if (q and HIGH_BIT != 0) 0x09 else 0)
                // rotl8 leaves bits above bit 7; toByte drops them, which completes the 8-bit
                // rotation.
                sBox[p] = (q xor rotl8(q, 1) xor rotl8(q, 2) xor rotl8(q, 3) xor rotl8(q, 4) xor 0x63).toByte()
            } while (p != 1)
            //0 has no inverse
            sBox[0] = 0x63
        }

        private fun rotl8(x: Int, shift: Int): Int {
            return x shl shift or (x ushr 8 - shift)
        }

        /**
         * Fills rcon with successive powers of 2 in the field given by poly, placed in the top
         * byte: 0x01 through 0x80, then 0x1b and 0x36.
         */
        private fun initRcon(poly: Int) {
            var l = 1
            rcon[0] = l shl 24
            for (i in 1 until rcon.size) {
                l = l shl 1
                if (l >= 1 shl BYTE) {
                    l = l xor poly
                }
                rcon[i] = l shl 24
            }
        }

        /**
         * Multiplies by 2 modulo 0x11b, so 0x80 becomes 0x100 and then 0x1b. The input must be
         * below 256.
         */
        private fun xtime(value: Int): Int {
            var result = value shl 1
            if (result >= 1 shl BYTE) {
                result = result xor 0x11b
            }
            return result
        }
    }


}
