/*
 * Models one class as a container entry whose path and bytes both come from a single
 * ClassByteSource built for that class at construction. The entry always has the CLASS type and
 * cannot be opened as a nested container.
 */
package com.telralix.cat.bomxray.container.file

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.ClassByteSource
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerEntryType
import com.telralix.cat.bomxray.container.ContainerHelper

/**
 * A [ContainerEntry] for a [Class].
 *
 */
class ClassContainerEntry(
    override val container: ClassContainer,
    private val klass: Class<*>,
) : ContainerEntry {

    /**
     * Built once per entry, so path and bytes always describe the same source.
     */
    private val classBytes: ClassByteSource = ClassByteSource.create(klass)

    override val path: String = classBytes.filename

    override val type: ContainerEntryType = ContainerEntryType.CLASS

    override val bytes: ByteSource
        get() = classBytes

    override fun asContainer(): Container {
        throw ContainerHelper.nestedContainerUnsupported()
    }

    /**
     * Equality ignores the owning container and compares only the wrapped class, so entries for
     * the same class taken from different ClassContainers are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ClassContainerEntry
        if (klass != other.klass) return false

        return true
    }

    /**
     * Matches equals, which compares only the class.
     */
    override fun hashCode(): Int = klass.hashCode()

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("path", path)
        .add("type", type)
        .build()
}
