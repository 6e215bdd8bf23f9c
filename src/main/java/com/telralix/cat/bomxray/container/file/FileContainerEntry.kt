/*
 * Represents one file or directory on disk as a container entry. Its type is computed once at
 * construction by asking TrueZIP, with the shared archive detector, whether the file is an
 * archive. Bytes are read from the file again on each access through Guava. Only entries typed as
 * containers open as nested containers.
 */
package com.telralix.cat.bomxray.container.file

import com.google.common.io.ByteSource
import com.google.common.io.Files
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerEntryType
import com.telralix.cat.bomxray.container.ContainerHelper
import com.telralix.cat.bomxray.container.truezip.TArchiveDetectorFactory
import com.telralix.cat.bomxray.container.truezip.TFileContainer
import de.schlichtherle.truezip.file.TFile
import java.io.File

/**
 * A [ContainerEntry] for a [File]; archives open as nested [TFileContainer]'s.
 */
class FileContainerEntry(
    override val container: Container,
    val file: File,
    override val path: String = file.name,
) : ContainerEntry {

    override val type: ContainerEntryType =
        ContainerHelper.entryType(path, file.isDirectory, TFile(file, TArchiveDetectorFactory.get()).isArchive)

    override val bytes: ByteSource
        get() = Files.asByteSource(file)

    override fun asContainer(): Container {
        // Directories and plain files are rejected with UnsupportedOperationException.
        if (!type.isContainer) {
            throw ContainerHelper.nestedContainerUnsupported()
        }
        return TFileContainer(file)
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("path", path)
        .add("type", type)
        .build()
}
