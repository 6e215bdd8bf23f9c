package com.telralix.cat.bomxray

import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

/**
 * Test inputs: class files of the test class path, copied into JARs or class folders.
 */
object TestJars {
    /**
     * Reads the class file from the class path; a class that is not there fails with
     * NullPointerException.
     */
    fun bytesOf(klass: Class<*>): ByteArray =
        klass.getResourceAsStream("/${klass.name.replace('.', '/')}.class")!!.use { it.readBytes() }

    /**
     * Writes a JAR holding the class files of [classes].
     */
    fun jarOf(file: Path, vararg classes: Class<*>): Path {
        Files.createDirectories(file.parent)
        // An existing file is truncated and overwritten.
        JarOutputStream(Files.newOutputStream(file)).use { out ->
            for (klass in classes) {
                // Entry paths use '/', e.g. a.b.C becomes a/b/C.class.
                out.putNextEntry(JarEntry("${klass.name.replace('.', '/')}.class"))
                out.write(bytesOf(klass))
                out.closeEntry()
            }
        }
        return file
    }

    /**
     * Copies the class files of [classes] into the class folder [dir].
     */
    fun folderOf(dir: Path, vararg classes: Class<*>): Path {
        for (klass in classes) {
            val file = dir.resolve("${klass.name.replace('.', '/')}.class")
            Files.createDirectories(file.parent)
            Files.write(file, bytesOf(klass))
        }
        return dir
    }
}
