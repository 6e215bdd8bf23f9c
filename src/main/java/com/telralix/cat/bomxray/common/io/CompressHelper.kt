/*
 * Compresses one file into another, picking the codec from the output file's extension and
 * streaming the input through a Commons Compress compressor. The codec is resolved before the
 * input is checked, so an unsupported extension fails first. compressRatio and compressPercent
 * then compare the on-disk sizes, and compressPercent is built on compressRatio.
 */
package com.telralix.cat.bomxray.common.io

import com.telralix.cat.bomxray.common.file.FileHelper
import mu.KotlinLogging
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.FileInputStream

object CompressHelper {
    fun compressFile(inputFile: File, outputFile: File) {
        val filename = outputFile.name
        // Throws IllegalArgumentException for an unrecognised extension before any file is
        // touched.
        val compressorName = getCompressorName(filename)

        log.debug { "Compressor name: $compressorName" }

        check(inputFile.exists()) { "Input file does not exist: $inputFile" }

        if (outputFile.exists()) {
            log.warn { "Overwriting output file: $outputFile" }
        }

        // Make sure the output directory exists
        FileHelper.createDirectories(outputFile.parentFile)

        // The compressor closes inside the buffered stream's use block, so its trailer is written
        // before the file stream closes.
        outputFile.outputStream().buffered().use { out ->
            CompressorStreamFactory().createCompressorOutputStream(compressorName, out).use { compressor ->
                log.info { "Compressing ($compressorName) $inputFile -> $outputFile" }
                FileInputStream(inputFile).use { it.copyTo(compressor) }
            }
        }
    }

    fun compressRatio(sourceFile: File, compressedFile: File): Double {
        val originalSize = sourceFile.length().toDouble()
        val compressedSize = compressedFile.length().toDouble()
        // Example: a 1000-byte source and a 250-byte result give 0.25; an empty source gives
        // Infinity or NaN.
        return compressedSize / originalSize
    }

    /**
     * @return 100 * (1 - compression ratio)
     */
    fun compressPercent(sourceFile: File, compressedFile: File): Double {
        val compressionRatio = compressRatio(sourceFile, compressedFile)
        // A ratio of 0.25 yields 75.0, and output larger than input gives a negative value.
        return 100 * (1 - compressionRatio)
    }

    /**
     * Matching is case-sensitive, and both bz2 and bzip2 select bzip2.
     */
    private fun getCompressorName(filename: String): String {
        val extension = FilenameUtils.getExtension(filename)
        return when (extension) {
            "gz" -> "gz"
            "bz2", "bzip2" -> "bzip2"
            "xz" -> "xz"
            "lzma" -> "lzma"
            "snappy" -> "snappy-framed"

            else -> throw IllegalArgumentException("Unknown compressor for file extension $extension")
        }
    }

    private val log = KotlinLogging.logger {}
}
