/*
 * Wraps a TrueZIP TFile as a Container whose entries are walked by TFileContainerIterator,
 * starting from the file's direct children. Files built from File or Path use the shared detector,
 * so the archive types it maps can be browsed. close unmounts the file through TFileHelper, so
 * call it once traversal is done.
 */
package com.telralix.cat.bomxray.container.truezip

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import de.schlichtherle.truezip.file.TFile
import java.io.File
import java.nio.file.Path
import java.util.LinkedList

/**
 * TrueZIP powered container.
 *
 * This supports a _huge_ range of formats dependent on driver/plugins available via TrueZIP.
 *
 * Be sure to [close] container after traverse!
 *
 * @see [TArchiveDetectorFactory]
 */
open class TFileContainer : Container, Container.HasByteSize, AutoCloseable {

  val file: TFile

  override val id: String get() = "$ID_PREFIX:${file.path}"
  /**
   * The number of entries is not counted up front, so -1 is reported.
   */
  override val size = -1

  constructor(file: TFile) {
    this.file = file
  }

  constructor(file: File) : this(TFile(file, TArchiveDetectorFactory.get()))

  constructor(file: Path) : this(file.toFile())

  override val byteSize: Long
    get() = TFileHelper.byteSize(file)

  override fun iterator(): Iterator<ContainerEntry> {
    // Only the top-level children are queued here; the iterator takes the queue along with this
    // container.
    val queue = LinkedList<TFile>()
    queue.addAll(listFiles(file))
    return TFileContainerIterator(queue, this)
  }

  override fun close() = TFileHelper.unmount(file)

  override fun toString() = ToStringBuilder.create(this::class).add(file.path).build()

  companion object {

    const val ID_PREFIX = "truezip"

    fun listFiles(file: TFile): Sequence<TFile> {
      val files = file.listFiles()
      // A null or empty listing gives an empty sequence, so a file that cannot be listed yields no
      // entries instead of failing.
      if (null == files || files.isEmpty()) {
        return emptySequence()
      }
      return files.asSequence()
    }
  }
}
