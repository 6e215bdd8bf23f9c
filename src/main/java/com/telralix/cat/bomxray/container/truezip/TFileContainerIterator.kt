/*
 * Turns a caller-supplied queue of files into container entries, consuming and growing that queue
 * in place as iteration proceeds.
 */
package com.telralix.cat.bomxray.container.truezip

import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerEntryType
import de.schlichtherle.truezip.file.TFile
import java.util.LinkedList

/**
 * Walks the tree lazily; plain directories are yielded, and their children queued.
 */
class TFileContainerIterator(
    private val queue: LinkedList<TFile>,
    private val container: TFileContainer,
) : Iterator<ContainerEntry> {

  override fun hasNext() = queue.isNotEmpty()

  override fun next(): ContainerEntry {
    val entry = TFileContainerEntry(container, queue.remove())
    if (entry.type == ContainerEntryType.DIRECTORY) {
      // Children go to the tail while files are taken from the head, so the tree is walked
      // breadth-first.
      queue.addAll(TFileContainer.listFiles(entry.file))
    }
    return entry
  }
}
