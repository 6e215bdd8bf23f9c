/*
 * Wraps a JAR's entry enumeration as an iterator, making one container entry per JAR entry as it
 * is consumed.
 */
package com.telralix.cat.bomxray.container.jar

import com.telralix.cat.bomxray.container.ContainerEntry
import java.util.Enumeration
import java.util.jar.JarEntry

class JarContainerIterator(
    private val entries: Enumeration<JarEntry>,
    private val container: JarContainer,
) : Iterator<ContainerEntry> {

  override fun hasNext() = entries.hasMoreElements()

  override fun next(): ContainerEntry = JarContainerEntry(container, entries.nextElement())
}
