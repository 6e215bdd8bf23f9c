/*
 * Wraps one file as a container with exactly one entry, a FileContainerEntry for that file, and
 * reports the file's length as its byte size.
 */
package com.telralix.cat.bomxray.container.file

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import java.io.File
import java.nio.file.Path

/**
 * A [Container] with a single [ContainerEntry] for a [File].
 *
 */
class FileContainer(
    val file: File,
) : Container, Container.HasByteSize {

    constructor(file: Path) : this(file.toFile())

    override val id: String = "$ID_PREFIX:${file.path}"

    override val size: Int = 1

    /**
     * Read once at construction, so later changes to the file are not reflected; File.length()
     * returns 0 when the file does not exist.
     */
    override val byteSize: Long = file.length()

    /**
     * Each iterator yields its single entry once, then throws NoSuchElementException.
     */
    override fun iterator(): Iterator<ContainerEntry> = object : Iterator<ContainerEntry> {
        private var done = false

        override fun hasNext(): Boolean = !done

        override fun next(): ContainerEntry {
            if (done) {
                throw NoSuchElementException()
            }
            done = true

            return FileContainerEntry(
                this@FileContainer,
                file
            )
        }
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add(file.path)
        .build()

    companion object {
        const val ID_PREFIX = "file"
    }
}
