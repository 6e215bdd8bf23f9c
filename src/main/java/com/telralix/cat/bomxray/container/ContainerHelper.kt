/*
 * Classifies an entry by precedence: archive, then directory, then a .class suffix, otherwise a
 * plain file. A directory named x.class is therefore DIRECTORY.
 */
package com.telralix.cat.bomxray.container

object ContainerHelper {
    fun nestedContainerUnsupported(): Throwable = UnsupportedOperationException("Nested container unsupported")

    fun entryType(path: String, directory: Boolean, archive: Boolean = false): ContainerEntryType = when {
        archive -> ContainerEntryType.CONTAINER
        directory -> ContainerEntryType.DIRECTORY
        path.endsWith(".class") -> ContainerEntryType.CLASS
        else -> ContainerEntryType.FILE
    }
}
