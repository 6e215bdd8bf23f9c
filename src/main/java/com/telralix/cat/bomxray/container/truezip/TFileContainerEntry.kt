/*
 * Wraps a TFile below a TFileContainer's root, giving its path relative to that root, a type that
 * also reflects TFile's archive detection, and its bytes. Any nested archive can be opened in
 * place as a new TFileContainer.
 */
package com.telralix.cat.bomxray.container.truezip

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerEntryType
import com.telralix.cat.bomxray.container.ContainerHelper
import de.schlichtherle.truezip.file.TFile

/**
 * A [ContainerEntry] for a [TFile]; nested archives open in place as [TFileContainer]'s.
 */
class TFileContainerEntry(override val container: TFileContainer, val file: TFile) : ContainerEntry {

  /**
   * Backslashes become forward slashes, so Windows separators give the same paths as other
   * systems.
   */
  override val path: String = TFileHelper.relativePath(container.file, file).replace('\\', '/')

  override val type: ContainerEntryType = ContainerHelper.entryType(path, file.isDirectory, file.isArchive)

  override val bytes: ByteSource = TFileByteSource(file)

  /**
   * Each call builds a fresh TFileContainer over this file; nothing is cached.
   */
  override fun asContainer(): Container = TFileContainer(file)

  override fun toString() = ToStringBuilder.create(this::class).add("path", path).add("type", type).build()
}
