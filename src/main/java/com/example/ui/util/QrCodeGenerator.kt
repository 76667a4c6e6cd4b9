package com.example.ui.util

object QrCodeGenerator {

    // Standard GF(256) exponent and logarithmic lookup tables for Reed-Solomon coding
    private val EXP_TABLE = IntArray(512)
    private val LOG_TABLE = IntArray(256)

    // Precomputed Reed-Solomon generator polynomial coefficients for ECC level M, 10 error correction codewords
    private val RS_POLY_10 = intArrayOf(1, 216, 194, 159, 111, 199, 94, 95, 113, 157, 193)

    init {
        // Initialize Galois Field lookup tables using primitive polynomial x^8 + x^4 + x^3 + x^2 + 1 (0x11D)
        var x = 1
        for (i in 0 until 255) {
            EXP_TABLE[i] = x
            // The table is written twice so gfMul can index a sum of two logs (at most 254 + 254 =
            // 508) without reducing mod 255.
            EXP_TABLE[i + 255] = x
            LOG_TABLE[x] = i
            x = x shl 1
            if ((x and 0x100) != 0) {
                x = x xor 0x11D
            }
        }
        // Zero has no logarithm; this entry is never used in a product because gfMul returns early
        // for zero.
        LOG_TABLE[0] = 0
    }

    private fun gfMul(x: Int, y: Int): Int {
        if (x == 0 || y == 0) return 0
        return EXP_TABLE[LOG_TABLE[x] + LOG_TABLE[y]]
    }

    /**
     * Encodes an 8-digit numeric sequence onto a pure Kotlin Version 1 (21x21) QR code matrix.
     * Uses ECC Level M, Numeric Mode, and Mask Pattern 0.
     *
     * @param code The 8-digit code string to encode.
     * @return A 2-dimensional 21x21 boolean array representing the QR matrix (true = black, false = white).
     */
    fun encodeNumeric8(code: String): Array<BooleanArray> {
        // Ensure code is exactly 8 numeric characters (truncate or pad if necessary)
        val cleanCode = code.filter { it.isDigit() }.padStart(8, '0').take(8)

        // 1. Data Encoding to bit stream (Version 1, ECC Level M)
        // Total data capacity is 16 codewords (128 bits)
        val bitBuffer = mutableListOf<Int>()

        // Mode Indicator for Numeric Mode (4 bits): 0001
        appendBits(bitBuffer, 0b0001, 4)

        // Character Count Indicator for Version 1 Numeric Mode (10 bits)
        appendBits(bitBuffer, 8, 10)

        // Encode digits: Groups of 3 digits -> 10 bits, Group of 2 digits -> 7 bits, Group of 1 digit -> 4 bits
        // 8 digits = 3 groups: "123", "456", "78"
        val group1 = cleanCode.substring(0, 3).toInt()
        // Fixed widths keep leading zeros: "007" becomes 7 in 10 bits. A 3-digit group is at most
        // 999 < 1024, and a 2-digit group at most 99 < 128.
        appendBits(bitBuffer, group1, 10)
        val group2 = cleanCode.substring(3, 6).toInt()
        appendBits(bitBuffer, group2, 10)
        val group3 = cleanCode.substring(6, 8).toInt()
        appendBits(bitBuffer, group3, 7)

        // Terminator (4 bits max)
        val terminatorBits = minOf(4, 128 - bitBuffer.size)
        // The stream is always 41 bits here (4 + 10 + 10 + 10 + 7), so the terminator is a full 4
        // bits, giving 45, which pads to 48.
        appendBits(bitBuffer, 0, terminatorBits)

        // Pad bits to byte boundary
        while (bitBuffer.size % 8 != 0) {
            bitBuffer.add(0)
        }

        // Pad bytes (1110 1100 and 0001 0001)
        val padBytes = intArrayOf(0b11101100, 0b00010001)
        var padIdx = 0
        while (bitBuffer.size < 128) {
            // The remaining 80 bits are 10 pad bytes that alternate, starting with the first
            // entry.
            appendBits(bitBuffer, padBytes[padIdx % 2], 8)
            padIdx++
        }

        // Convert bits to data codewords (16 bytes)
        val dataCodewords = IntArray(16)
        for (i in 0 until 16) {
            var value = 0
            for (bit in 0 until 8) {
                // Bits are packed most significant first, in the order they were appended.
                value = (value shl 1) or bitBuffer[i * 8 + bit]
            }
            dataCodewords[i] = value
        }

        // 2. Calculate Reed-Solomon parity codes for Version 1 ECC Level M (10 parity codewords)
        val ecCodewords = calculateReedSolomon(dataCodewords, 10)

        // 3. Combine data and parity codewords into a 26-byte block
        val allCodewords = IntArray(26)
        dataCodewords.copyInto(allCodewords, 0, 0, 16)
        ecCodewords.copyInto(allCodewords, 16, 0, 10)

        // 4. Construct the 21x21 QR code matrix
        return constructMatrix(allCodewords)
    }

    private fun appendBits(buffer: MutableList<Int>, value: Int, length: Int) {
        for (i in length - 1 downTo 0) {
            buffer.add((value shr i) and 1)
        }
    }

    private fun calculateReedSolomon(data: IntArray, ecCount: Int): IntArray {
        val res = IntArray(data.size + ecCount)
        data.copyInto(res, 0, 0, data.size)

        for (i in data.indices) {
            // This is polynomial long division, where res[i] is the leading coefficient left by
            // earlier rows. The generator's leading 1 clears res[i], and the last 10 slots end up
            // holding the remainder.
            val factor = res[i]
            if (factor != 0) {
                for (j in RS_POLY_10.indices) {
                    // With 16 data bytes and 11 coefficients, i + j reaches at most 25, which is
                    // the last index of res.
                    res[i + j] = res[i + j] xor gfMul(RS_POLY_10[j], factor)
                }
            }
        }
        val ecResult = IntArray(ecCount)
        res.copyInto(ecResult, 0, data.size, data.size + ecCount)
        return ecResult
    }

    private fun constructMatrix(codewords: IntArray): Array<BooleanArray> {
        val size = 21
        val matrix = Array(size) { BooleanArray(size) { false } }
        val isFunction = Array(size) { BooleanArray(size) { false } }

        // 1. Draw Finder Patterns
        placeFinder(matrix, isFunction, 0, 0)
        placeFinder(matrix, isFunction, 0, 14)
        placeFinder(matrix, isFunction, 14, 0)

        // 2. Draw Timing Patterns
        for (i in 8 until 13) {
            // Even indices are dark. Only 8..12 are drawn because the rest of row 6 and column 6
            // lie under the finders and separators.
            val isBlack = (i % 2 == 0)
            matrix[6][i] = isBlack
            isFunction[6][i] = true
            matrix[i][6] = isBlack
            isFunction[i][6] = true
        }

        // 3. Reserve format information regions & draw Dark Module
        matrix[13][8] = true // Dark module
        isFunction[13][8] = true

        // Marking these cells as function modules keeps data bits out before applyFormatInfo
        // writes them.
        for (i in 0 until 9) {
            isFunction[8][i] = true // Top region
            isFunction[i][8] = true // Left region
        }
        for (i in 13 until 21) {
            isFunction[8][i] = true // Top region
            isFunction[i][8] = true // Bottom region
        }

        // 4. Place Data Bits with Mask Pattern 0 (checkerboard where (row + col) % 2 == 0)
        val bitStream = BooleanArray(codewords.size * 8)
        for (i in codewords.indices) {
            for (bit in 0 until 8) {
                bitStream[i * 8 + bit] = ((codewords[i] shr (7 - bit)) and 1) == 1
            }
        }

        var bitIdx = 0
        var right = size - 1
        var upward = true

        // The scan covers two-column strips from the right edge, alternating direction. Column 6
        // is skipped, so the strips after it are 5-4, 3-2 and 1-0, and the loop stops once right
        // goes negative.
        while (right > 0) {
            if (right == 6) {
                right -= 1 // Skip vertical timing column
            }

            val rows = if (upward) (size - 1 downTo 0) else (0 until size)
            for (row in rows) {
                for (colOffset in 0 until 2) {
                    val col = right - colOffset
                    if (!isFunction[row][col]) {
                        var bit = false
                        // A free module past the end of the stream gets a light bit before
                        // masking.
                        if (bitIdx < bitStream.size) {
                            bit = bitStream[bitIdx]
                            bitIdx++
                        }
                        // Mask formula 0: (row + col) % 2 == 0 -> invert
                        if ((row + col) % 2 == 0) {
                            bit = !bit
                        }
                        matrix[row][col] = bit
                    }
                }
            }
            right -= 2
            upward = !upward
        }

        // 5. Embed Format Information
        applyFormatInfo(matrix, intArrayOf(1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0))

        return matrix
    }

    private fun placeFinder(matrix: Array<BooleanArray>, isFunction: Array<BooleanArray>, row: Int, col: Int) {
        for (r in 0 until 7) {
            for (c in 0 until 7) {
                val isBorder = r == 0 || r == 6 || c == 0 || c == 6
                val isInner = r in 2..4 && c in 2..4
                // Each finder is a dark ring, a light ring and a dark 3x3 centre.
                matrix[row + r][col + c] = isBorder || isInner
                isFunction[row + r][col + c] = true
            }
        }
        // Surround finder pattern with a white separator border
        for (r in -1..7) {
            for (c in -1..7) {
                val actualR = row + r
                val actualC = col + c
                if (actualR in 0 until 21 && actualC in 0 until 21) {
                    // Already placed finder cells are left intact, and separator cells outside the
                    // 21x21 grid are clipped.
                    if (!isFunction[actualR][actualC]) {
                        matrix[actualR][actualC] = false // White
                        isFunction[actualR][actualC] = true
                    }
                }
            }
        }
    }

    private fun applyFormatInfo(matrix: Array<BooleanArray>, formatBits: IntArray) {
        // Top Left placement (row 8, left region)
        val coords1 = listOf(
            8 to 0, 8 to 1, 8 to 2, 8 to 3, 8 to 4, 8 to 5,
            8 to 7, 8 to 8,
            7 to 8, 5 to 8, 4 to 8, 3 to 8, 2 to 8, 1 to 8, 0 to 8
        )
        for (i in formatBits.indices) {
            val (r, c) = coords1[i]
            matrix[r][c] = formatBits[i] == 1
        }
        // Top Right / Bottom Left placement
        for (i in 0 until 8) {
            // The last 8 format bits go along row 8 from column 20 down to 13.
            matrix[8][20 - i] = formatBits[14 - i] == 1
        }
        for (i in 0 until 7) {
            // Format bits 6..0 go down column 8 from row 14 to 20, leaving the dark module at row
            // 13 untouched.
            matrix[14 + i][8] = formatBits[6 - i] == 1
        }
    }
}
