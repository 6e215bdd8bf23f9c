/*
 * Adapts one ZipFile entry to a Guava ByteSource, reporting the size the entry records and opening
 * a new stream from the zip file on each openStream call.
 */
package com.telralix.cat.bomxray.container.jar

import com.google.common.base.Optional
import com.google.common.io.ByteSource
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Guava [ByteSource] wrapper for [java.util.zip.ZipFile] + [java.util.zip.ZipEntry].
 */
class ZipEntryByteSource constructor(
    private val zipFile: ZipFile,
    private val zipEntry: ZipEntry) : ByteSource() {

  override fun size(): Long {
    return zipEntry.size
  }

  override fun sizeIfKnown(): Optional<Long> {
    val size = zipEntry.size
    // A size of -1 means the archive does not record it, so it is reported as absent.
    return if (size != -1L) Optional.of(size) else Optional.absent()
  }

  override fun openStream(): InputStream {
    return zipFile.getInputStream(zipEntry)
  }
}
