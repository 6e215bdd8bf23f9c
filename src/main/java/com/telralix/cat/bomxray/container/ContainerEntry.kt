package com.telralix.cat.bomxray.container

import com.google.common.io.ByteSource

/**
 * An entry of a [Container]; its bytes are read lazily.
 */
interface ContainerEntry {
    val container: Container

    /**
     * Path relative to the container root, with `/` separators.
     */
    val path: String

    val type: ContainerEntryType

    val bytes: ByteSource

    /**
     * Open this entry as a nested [Container].
     */
    fun asContainer(): Container
}
