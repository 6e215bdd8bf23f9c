package com.telralix.cat.bomxray.maven

import com.telralix.cat.bomxray.TestJars
import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.container.ContainerEntryType
import com.telralix.cat.bomxray.container.ContainerScanner
import com.telralix.cat.bomxray.container.ContainerVisitor
import com.telralix.cat.bomxray.container.artifact.ArtifactContainer
import org.eclipse.aether.artifact.DefaultArtifact
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ComponentResolverTest {
    /**
     * JUnit gives each test its own fresh folder.
     */
    @TempDir
    lateinit var tmp: File

    private fun pom(name: String, version: String, deps: String = "") =
        "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>$name</artifactId>" +
            "<version>$version</version><dependencies>$deps</dependencies></project>"

    private fun dep(name: String, version: String, scope: String) =
        "<dependency><groupId>com.example</groupId><artifactId>$name</artifactId><version>$version</version><scope>$scope</scope></dependency>"

    @Test
    fun `Maven resolution resolves app and its ranged dependency, skips test scope, scans the JARs with purls`() {
        // app (in the file:// repository) -> lib [1.0,) (only in the local repository, found through its metadata), tst (test)
        val remote = LocalRepositoryHelper(File(tmp, "remote"))
        remote.store("com/example/app/1.0/app-1.0.pom", pom("app", "1.0", dep("lib", "[1.0,)", "compile") + dep("tst", "1.0", "test")).reader())
        remote.store("com/example/tst/1.0/tst-1.0.pom", pom("tst", "1.0").reader())
        // The app JAR holds this test class, which the scan below must report under app's
        // coordinates.
        TestJars.jarOf(File(tmp, "remote/com/example/app/1.0/app-1.0.jar").toPath(), ComponentResolverTest::class.java)
        val local = LocalRepositoryHelper(File(tmp, "local"))
        local.store("com/example/lib/1.5/lib-1.5.pom", pom("lib", "1.5").reader())
        TestJars.jarOf(File(tmp, "local/com/example/lib/1.5/lib-1.5.jar").toPath(), LocalRepositoryHelper::class.java)
        // The metadata lists lib 1.0 and 1.5, and only 1.5 has a POM and a JAR, so the range
        // [1.0,) must resolve to 1.5.
        LocalMavenMetadataHelper(local).writeMetadata(listOf(DefaultArtifact("com.example:lib:1.0"), DefaultArtifact("com.example:lib:1.5")))

        val maven = MavenResolverConfiguration().apply {
            repositoryDirectory = File(tmp, "local")
            urls = listOf(File(tmp, "remote").toURI())
            // Only the configured local and remote repositories are used; repositories declared
            // inside the POMs are not.
            ignoreArtifactDescriptorRepositories = true
        }
        val config = ComponentResolverConfiguration().apply { ignoreArtifactDescriptorRepositories = true }
        val result = ComponentResolver(config, MavenResolver(maven)).resolve(ComponentResolver.Request(DefaultArtifact("com.example:app:1.0"), true))

        // Each component is a dependency path from the root, [app] and [app, lib], and the
        // test-scoped tst appears in neither.
        assertEquals(listOf(listOf("app"), listOf("app", "lib")), result.components.map { c -> c.nodes.map { it.artifact.artifactId } })
        // Both files sit in the local repository, so the app JAR fetched from the remote was
        // stored there as well.
        assertEquals(
            listOf(File(tmp, "local/com/example/app/1.0/app-1.0.jar"), File(tmp, "local/com/example/lib/1.5/lib-1.5.jar")),
            result.artifactResults.map { it.artifact.file })

        val classes = mutableListOf<String>()
        ContainerScanner(object : ContainerVisitor {
            override fun visitEntry(entry: ContainerEntry) {
                // Only CLASS entries are recorded, each paired with its container's purl
                // coordinates.
                if (entry.type == ContainerEntryType.CLASS) classes += "${(entry.container as ArtifactContainer).coordinates} ${entry.path}"
            }
        }).scan(result.artifactResults.map { ArtifactContainer(it.artifact) })
        assertEquals(
            listOf(
                "pkg:maven/com.example/app@1.0 com/telralix/cat/bomxray/maven/ComponentResolverTest.class",
                "pkg:maven/com.example/lib@1.5 com/telralix/cat/bomxray/maven/LocalRepositoryHelper.class"),
            classes)
    }

    @Test
    fun `a path escaping the repository folder is refused`() {
        val helper = LocalRepositoryHelper(File(tmp, "repo"))
        // "com/../../evil.pom" normalizes to a path above the repository folder, and openStream
        // applies the same check to reading.
        assertThrows<IllegalStateException> { helper.store("com/../../evil.pom", "x".reader()) }
        assertThrows<IllegalStateException> { helper.openStream("../evil.pom") }
        // The temporary folder stays empty: neither refused call wrote a file or created the
        // repository folder.
        assertEquals(emptyList<String>(), tmp.list()!!.toList())
    }
}
