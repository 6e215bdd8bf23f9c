package com.telralix.cat.bomxray.container.file

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import mu.KotlinLogging
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors

/**
 * A [Container] for a directory.
 *
 */
open class DirectoryContainer(
    val directory: Path,
    /**
     * Function to scan the directory for files.
     */
    val scanner: (Path) -> List<Path> = filesWalkScanner,
) : Container {
    companion object {
        private val log = KotlinLogging.logger {}

        const val ID_PREFIX = "directory"

        /**
         * Create a new [DirectoryContainer] for the given directory
         * that must exist on disk and must be a directory.
         */
        @JvmStatic
        fun of(directory: Path): DirectoryContainer {
            // Existence is checked before type, so a missing path reports "not found" rather than
            // "Not a directory".
            if (!Files.exists(directory)) {
                throw IllegalArgumentException("Directory not found: $directory")
            } else if (!Files.isDirectory(directory)) {
                throw IllegalArgumentException("Not a directory: $directory")
            }
            // The primary constructor does not validate its argument; only these factory methods
            // do.
            return DirectoryContainer(directory)
        }

        /**
         * Create a new [DirectoryContainer] for the given directory
         * that must exist on disk and must be a directory.
         */
        @JvmStatic
        fun of(directory: File): DirectoryContainer {
            return of(directory.toPath())
        }
    }

    override val id: String = "$ID_PREFIX:$directory"

    /**
     * List of files found in the directory.
     */
    private var files: List<Path>? = null

    /**
     * Reading size triggers the directory scan on first access.
     */
    override val size: Int
        get() = calculateSize()

    /**
     * An empty result is logged but still stored, so an empty directory is not rescanned on every
     * access.
     */
    private fun scan() {
        val list = scanner(directory)
        if (list.isEmpty()) {
            DirectoryContainer.log.warn { "No files found while scanning: $directory" }
        }
        files = list
    }

    /**
     * The scan runs at most once. Files added to or removed from the directory afterwards are not
     * seen by size or iterator.
     */
    private fun maybeScan() {
        if (files == null) {
            scan()
        }
        if (files == null) {
            throw IllegalStateException("Scan did not produce files")
        }
    }

    private fun calculateSize(): Int {
        maybeScan()

        return files!!.size
    }

    /**
     * Entries are produced in the order the scanner returned the paths.
     */
    override operator fun iterator(): Iterator<ContainerEntry> {
        maybeScan()

        return DirectoryContainerIterator(
            files!!.iterator(),
            this
        )
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add(directory)
        .build()
}

/**
 * A [DirectoryContainer.scanner] that uses [Files.walk].
 */
val filesWalkScanner: (Path) -> List<Path> = {
    Files.walk(it).use { stream ->
        stream
            .filter { file -> file != it }
            .collect(Collectors.toList())
    }
}
