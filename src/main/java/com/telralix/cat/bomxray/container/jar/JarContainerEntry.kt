/*
 * Wraps one entry of a jar opened by JarContainer, exposing its entry name as the path, a type
 * worked out from that name and its directory flag, and a byte source that reads the entry through
 * the container's jarFile.
 */
package com.telralix.cat.bomxray.container.jar

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerEntryType
import com.telralix.cat.bomxray.container.ContainerHelper
import java.util.jar.JarEntry

/**
 * A [ContainerEntry] for a [JarEntry]; nested archives are plain files.
 */
class JarContainerEntry(override val container: JarContainer, val entry: JarEntry) : ContainerEntry {

  override val path: String = entry.name

  override val type: ContainerEntryType = ContainerHelper.entryType(path, entry.isDirectory)

  override val bytes: ByteSource = ZipEntryByteSource(container.jarFile, entry)

  /**
   * This always throws; a jar nested inside this jar is classified and readable as bytes, but it
   * is never opened as a container.
   */
  override fun asContainer(): Container = throw ContainerHelper.nestedContainerUnsupported()

  override fun toString() = ToStringBuilder.create(this::class).add("path", path).add("type", type).build()
}
