/*
 * Checks CompressHelper's compression, which picks the format from the output file's extension.
 * For each mapped extension, the compressed file must be detected and decompressed by Commons
 * Compress back to the original text. The ratio and percent helpers are compared with values
 * computed from the two file lengths.
 */
package com.telralix.cat.bomxray.common.io

import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CompressHelperTest {
    @TempDir
    lateinit var tmp: File

    /**
     * 200 repetitions of the 17-character line give the compressors a repetitive input of 3400
     * bytes.
     */
    private val input by lazy { File(tmp, "in.txt").apply { writeText("hello compressor\n".repeat(200)) } }

    @Test
    fun `compression, every mapped extension compresses to a file its decompressor restores`() {
        for (extension in listOf("gz", "bzip2", "xz", "lzma", "snappy")) {
            val output = File(tmp, "out/in.$extension")
            CompressHelper.compressFile(input, output)
            // The factory detects the format from the stream's leading signature, which needs a
            // stream that supports mark, hence buffered().
            val restored = CompressorStreamFactory().createCompressorInputStream(output.inputStream().buffered()).use { it.readBytes() }
            assertEquals(input.readText(), String(restored), extension)
            // The ratio is output length over input length, and the percent is 100 times one minus
            // that ratio. For example, a 340-byte output gives 0.1 and 90.0.
            assertEquals(output.length().toDouble() / input.length(), CompressHelper.compressRatio(input, output))
            assertEquals(100 * (1 - output.length().toDouble() / input.length()), CompressHelper.compressPercent(input, output))
        }
    }

    @Test
    fun `an unknown extension is refused`() {
        // "zz" maps to no compressor, so compressFile throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { CompressHelper.compressFile(input, File(tmp, "in.txt.zz")) }
    }
}
