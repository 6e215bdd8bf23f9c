/*
 * Wraps an opened JarFile as a Container whose entries are walked by JarContainerIterator. The id
 * is the "jar" prefix plus the jar's path name, size is the number of entries in the jar, and
 * byteSize is the length of the file on disk.
 */
package com.telralix.cat.bomxray.container.jar

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import java.io.File
import java.util.jar.JarFile

class JarContainer constructor(val jarFile: JarFile) : Container, Container.HasByteSize {

  override val id = "$ID_PREFIX:${jarFile.name}"
  override val size = jarFile.size()

  override val byteSize: Long
    get() = File(jarFile.name).length()

  override fun iterator(): Iterator<ContainerEntry> {
    return JarContainerIterator(jarFile.entries(), this)
  }

  override fun toString() = ToStringBuilder.create(this::class).add(jarFile.name).build()

  companion object {

    const val ID_PREFIX = "jar"

    @JvmStatic
    fun of(file: File) = JarContainer(JarFile(file.absoluteFile))
  }
}
