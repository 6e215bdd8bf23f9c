package com.telralix.cat.bomxray.common.file

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object FileHelper {
    /**
     * The text after the last '.' of the last path segment, or "".
     */
    fun extension(path: String): String =
        path.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "")

    /**
     * Creates [dir] and its parents; does nothing for null.
     */
    fun createDirectories(dir: File?) {
        dir?.let { createDirectories(it.toPath()) }
    }

    fun createDirectories(dir: Path) {
        Files.createDirectories(dir)
    }
}
