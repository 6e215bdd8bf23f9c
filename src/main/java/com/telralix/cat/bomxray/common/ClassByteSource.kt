/*
 * Exposes the compiled bytes of a class as a Guava ByteSource. On construction it finds the
 * class's code location, its resource path and the lowercased extension of that location.
 * openStream then reads in one of three ways: an entry inside a local jar or zip, a file under a
 * local directory, or the URL's own stream.
 */
package com.telralix.cat.bomxray.common

import com.google.common.io.ByteSource
import com.google.common.io.Closer
import com.telralix.cat.bomxray.common.file.FileHelper
import com.telralix.cat.bomxray.common.text.MoreStrings
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.jar.JarFile

class ClassByteSource private constructor(
    private val klass: Class<*>
) : ByteSource() {
    val location: URL = locationOf(klass)
    /**
     * Turns a name such as com.a.B into com/a/B.class, used both as the jar entry name and as a
     * path under a directory.
     */
    val filename: String = fileNameOf(klass)
    val extension: String = MoreStrings.lower(FileHelper.extension(location.file))

    override fun openStream(): InputStream {
        log.trace {"Open stream; location=$location, filename=$filename, extension=$extension"}

        return when {
            // This check must come before the next branch, since both match the "file" protocol.
            location.protocol == "file" && JAR_EXTENSIONS.contains(extension) -> {
                val file = File(location.file)
                log.trace {"File: $file"}

                val closer = Closer.create()

                val jarInput = try {
                    val jarFile = closer.register(JarFile(file))
                    val jarEntry = jarFile.getJarEntry(filename) ?: error("Missing JAR entry: $filename")

                    log.trace {"Open stream from JAR file: ${jarFile.name}; entry: ${jarEntry.name}"}

                    closer.register(jarFile.getInputStream(jarEntry))
                }
                catch (e: Throwable) {
                    // Closing here releases the JarFile already registered when finding or opening
                    // the entry fails, before the error is rethrown.
                    closer.close()
                    throw e
                }

                // stream which also closes the JAR file when closed
                JarEntryInputStream(jarInput, closer)
            }
            location.protocol == "file" -> {
                // In this branch the location is a directory root, so the class path is resolved
                // beneath it.
                val dir = File(location.file)
                val file = File(dir, filename)

                log.trace {"Open stream from file: ${file.path}"}

                file.inputStream()
            }
            else -> {
                log.trace {"Open stream from location: $location"}
                location.openStream()
            }
        }
    }

    override fun toString() = "${javaClass.simpleName}(" +
        "klass=$klass, " +
        "location=$location, " +
        "filename='$filename', " +
        "extension='$extension'" +
    ")"

    companion object {
        private val log = mu.KotlinLogging.logger {}

        private val JAR_EXTENSIONS = setOf("jar", "zip")

        /**
         * Bootstrap classes report a null class loader, so the system loader is used instead.
         */
        fun classLoaderOf(klass: Class<*>): ClassLoader =
            klass.classLoader ?: ClassLoader.getSystemClassLoader()

        fun locationOf(klass: Class<*>): URL {
            val codeSource = klass.protectionDomain.codeSource

            return if (codeSource != null) {
                codeSource.location
            }
            else {
                // Without a code source, the class file itself is looked up as a resource.
                classLoaderOf(klass).getResource(fileNameOf(klass)) ?: throw RuntimeException("Unable to determine location of $klass")
            }
        }

        fun fileNameOf(klass: Class<*>): String =
            "${klass.name.replace(".", "/")}.class"

        fun create(klass: Class<*>): ClassByteSource =
            ClassByteSource(klass)
    }
}
