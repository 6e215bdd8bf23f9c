/*
 * Turns an iterator of file paths into container entries. Each entry carries the file and its path
 * relative to the container's directory.
 */
package com.telralix.cat.bomxray.container.file

import com.telralix.cat.bomxray.container.ContainerEntry
import java.io.File
import java.nio.file.Path

class DirectoryContainerIterator(
    private val files: Iterator<Path>,
    private val container: DirectoryContainer,
) : Iterator<ContainerEntry> {

    override fun hasNext(): Boolean = files.hasNext()

    override fun next(): ContainerEntry {
        val path = files.next()
        // Separators become '/', so entry paths look the same on every platform.
        return FileContainerEntry(
            container,
            path.toFile(),
            container.directory.relativize(path).toString().replace(File.separatorChar, '/')
        )
    }
}
