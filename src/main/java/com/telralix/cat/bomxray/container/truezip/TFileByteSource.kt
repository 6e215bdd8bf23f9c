/*
 * Adapts a TrueZIP TFile to a Guava ByteSource. The size is read from TFile.length on each call,
 * and each openStream opens a new TFileInputStream.
 */
package com.telralix.cat.bomxray.container.truezip

import com.google.common.base.Optional
import com.google.common.io.ByteSource
import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TFileInputStream
import java.io.InputStream

/**
 * Guava [ByteSource] wrapper for TrueZIP [TFile].
 */
class TFileByteSource constructor(val file: TFile) : ByteSource() {

  override fun size(): Long {
    return file.length()
  }

  override fun sizeIfKnown(): Optional<Long> {
    val size = file.length()
    // A length of -1 is reported as absent rather than as a size.
    return if (size != -1L) Optional.of(size) else Optional.absent()
  }

  override fun openStream(): InputStream {
    return TFileInputStream(file)
  }
}
