/*
 * Scans every kind of container with ContainerScanner and records each visited entry as a line of
 * container id, path, type and byte count. The temp directory is stripped from these lines so the
 * expectations stay stable. A WAR that nests lib.jar exercises nested archives, and the scanner's
 * NestedMode decides where that nested container falls in the scan order. Entries go into the
 * shared entries list, while scan returns the ids of the containers it visited, in order.
 */
package com.telralix.cat.bomxray.container

import com.telralix.cat.bomxray.TestJars
import com.telralix.cat.bomxray.container.ContainerScanner.NestedMode
import com.telralix.cat.bomxray.container.artifact.ArtifactContainer
import com.telralix.cat.bomxray.container.file.ClassContainer
import com.telralix.cat.bomxray.container.file.DirectoryContainer
import com.telralix.cat.bomxray.container.file.FileContainer
import com.telralix.cat.bomxray.container.jar.JarContainer
import com.telralix.cat.bomxray.container.truezip.TFileContainer
import com.telralix.cat.bomxray.java.callflow2.fixture.app.App
import com.telralix.cat.bomxray.java.callflow2.fixture.lib.Lib
import org.eclipse.aether.artifact.DefaultArtifact
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class ContainerScannerTest {
    @TempDir
    lateinit var dir: Path

    private val entries = mutableListOf<String>()

    private fun scan(containers: List<Container>, mode: NestedMode = NestedMode.PUSH): List<String> {
        val scanner = ContainerScanner(object : ContainerVisitor {
            override fun visitEntry(entry: ContainerEntry) {
                // Reading the bytes proves each entry's content can be reached. The size is
                // compared with the class file size taken from the test class path.
                entries += "${entry.container.id} ${entry.path} ${entry.type} ${entry.bytes.read().size}".replace("$dir", "")
            }
        })
        scanner.nestMode = mode
        // Directory entries are filtered out, so only files and classes reach the visitor.
        scanner.entryFilter = Predicate { it.type != ContainerEntryType.DIRECTORY }
        return scanner.scan(containers).map { it.id.replace("$dir", "") }
    }

    /** A WAR holding a text file and lib.jar, and lib.jar itself. */
    private fun archives(): Pair<Path, Path> {
        // The same lib.jar is both a standalone container and copied into the WAR, so its class
        // must appear with the same size along both paths.
        val jar = TestJars.jarOf(dir.resolve("lib.jar"), Lib::class.java)
        val war = dir.resolve("app.war")
        JarOutputStream(Files.newOutputStream(war)).use {
            it.putNextEntry(JarEntry("index.txt"))
            it.write("hello".toByteArray())
            it.putNextEntry(JarEntry("WEB-INF/lib/lib.jar"))
            it.write(Files.readAllBytes(jar))
        }
        return war to jar
    }

    @Test
    fun `every entry of every kind of container`() {
        val (war, jar) = archives()
        val classes = TestJars.folderOf(dir.resolve("classes"), App::class.java)
        // Containers are scanned in list order. Entries of the WAR's nested lib.jar follow right
        // after the WAR's own entries because PUSH is the default mode.
        scan(listOf(
            TFileContainer(war), JarContainer.of(jar.toFile()), DirectoryContainer.of(classes), FileContainer(jar),
            ClassContainer(App::class), ArtifactContainer(DefaultArtifact("g:a:1").setFile(jar.toFile())),
        ))
        // Expected line suffix: the internal class path, the CLASS type, and the class file's byte
        // count.
        val lib = "${Lib::class.java.name.replace('.', '/')}.class CLASS ${TestJars.bytesOf(Lib::class.java).size}"
        val app = "${App::class.java.name.replace('.', '/')}.class CLASS ${TestJars.bytesOf(App::class.java).size}"
        // As expected here, a FileContainer over a jar reports a truezip id, and the artifact
        // container's id is the Maven package URL built from g:a:1.
        assertEquals(
            listOf(
                "truezip:/app.war index.txt FILE 5",
                "truezip:/app.war/WEB-INF/lib/lib.jar $lib",
                "jar:/lib.jar $lib",
                "directory:/classes $app",
                "truezip:/lib.jar $lib",
                "class:${App::class.java.name} $app",
                "artifact:pkg:maven/g/a@1 $lib",
            ),
            entries
        )
    }

    @Test
    fun `nested containers are pushed, appended or ignored`() {
        val (war, jar) = archives()
        val nested = "truezip:/app.war/WEB-INF/lib/lib.jar"
        // PUSH scans the nested jar right after its parent, APPEND moves it after all listed
        // containers, and IGNORE never scans it.
        val expected = mapOf(
            NestedMode.PUSH to listOf("truezip:/app.war", nested, "jar:/lib.jar"),
            NestedMode.APPEND to listOf("truezip:/app.war", "jar:/lib.jar", nested),
            NestedMode.IGNORE to listOf("truezip:/app.war", "jar:/lib.jar"),
        )
        for ((mode, containers) in expected) {
            assertEquals(containers, scan(listOf(TFileContainer(war), JarContainer.of(jar.toFile())), mode), "$mode")
        }
    }
}
