@file:JvmName("DirectoryContainerKt")

package com.telralix.cat.bomxray.container.file

import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors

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
