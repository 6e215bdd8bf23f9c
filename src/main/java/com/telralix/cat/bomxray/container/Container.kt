package com.telralix.cat.bomxray.container

import org.sonatype.goodies.packageurl.PackageUrl

/**
 * A source of [ContainerEntry]'s; a directory, an archive, a single class or file.
 */
interface Container : Iterable<ContainerEntry> {
    val id: String

    /**
     * Number of entries, or `-1` if unknown.
     */
    val size: Int

    interface HasCoordinates {
        val coordinates: PackageUrl?
    }

    interface HasByteSize {
        val byteSize: Long
    }
}
