/*
 * Packs the App and Lib fixtures, with Lib's nested classes, into one JAR and builds a single
 * shared Workspace2 from it. Tests then check the main entry point, what main calls under CHA, RTA
 * and RTA_PLUS, the JSON evidence graph toward chosen sinks, the hierarchy queries and the
 * namespace filters of the concrete entry-point strategy. Workspace building is also checked
 * against a container whose scan is slow and a directory that does not exist.
 */
package com.telralix.cat.bomxray.java.callflow2

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.graph.GraphBuilder
import com.telralix.cat.bomxray.TestJars
import com.telralix.cat.bomxray.container.file.DirectoryContainer
import com.telralix.cat.bomxray.container.file.filesWalkScanner
import com.telralix.cat.bomxray.container.truezip.TFileContainer
import com.telralix.cat.bomxray.embedded.BomXrayRuntime
import com.telralix.cat.bomxray.java.callflow2.CallflowAlgorithm.CHA
import com.telralix.cat.bomxray.java.callflow2.CallflowAlgorithm.RTA
import com.telralix.cat.bomxray.java.callflow2.CallflowAlgorithm.RTA_PLUS
import com.telralix.cat.bomxray.java.callflow2.entrypoint.ConcreteEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.entrypoint.JavaMainEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.evidence.EvidenceGraphDocument
import com.telralix.cat.bomxray.java.callflow2.evidence.evidenceGraph
import com.telralix.cat.bomxray.java.callflow2.evidence.evidenceGraphDocument
import com.telralix.cat.bomxray.java.callflow2.fixture.app.App
import com.telralix.cat.bomxray.java.callflow2.fixture.lib.Lib
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceClass
import com.telralix.cat.bomxray.java.callflow2.workspace2.className
import com.telralix.cat.bomxray.java.callflow2.workspace2.methodSignature
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.NoSuchFileException
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class Callflow2Test {
    private val runtime = BomXrayRuntime()
    private val lib = Lib::class.java.name.replace('.', '/')
    /**
     * The same owner.name(descriptor) form in which signatures are printed, with a slash-separated
     * owner.
     */
    private val main = "${App::class.java.name.replace('.', '/')}.main([Ljava/lang/String;)V"
    private lateinit var workspace: Workspace2

    @BeforeAll
    fun build(@TempDir dir: Path) {
        // declaredClasses adds Lib's nested classes, such as Base, Square and Blob, so that the
        // hierarchy and call tests can find them.
        val jar = TestJars.jarOf(dir.resolve("app.jar"), App::class.java, Lib::class.java, *Lib::class.java.declaredClasses)
        workspace = runtime.createWorkspace2Builder().container(TFileContainer(jar)).build()
    }

    @Test
    fun `calls from main per algorithm`() {
        val entryPoints = JavaMainEntrypointStrategy().create(workspace)
        assertEquals(listOf(main), entryPoints.map { "$it" })
        // These calls from main appear under every algorithm; only the area targets differ between
        // them.
        val common = listOf("$lib.reached()V", "$lib\$Square.<init>()V", "$lib\$Blob.<init>()V")
        // the interface call Shape.area, the virtual call Base.area, and Blob.area that Blob inherits from Base
        val areas = mapOf(CHA to "Shape Base Square Circle Blob", RTA to "Square Blob", RTA_PLUS to "Square Base")
        for ((algorithm, owners) in areas) {
            val callflow = runtime.callflowFactory.create(algorithm, workspace, entryPoints)
            val expected = common + owners.split(" ").map { "$lib\$$it.area()I" }
            // The successors are compared as a set, and the algorithm name is the failure message.
            assertEquals(expected.toSet(), callflow.graph.successors(main.methodSignature).map { "$it" }.toSet(), "$algorithm")
        }
    }

    @Test
    fun `the scan waits for a container slower than its receive timeout, and fails on one it cannot read`(@TempDir dir: Path) {
        // The scanner sleeps 1000 ms before walking the folder, yet build still finishes with the
        // one App class.
        val slow = DirectoryContainer(TestJars.folderOf(dir, App::class.java)) { Thread.sleep(1000); filesWalkScanner(it) }
        assertEquals(1, runtime.createWorkspace2Builder().container(slow).build().classCount)
        val missing = DirectoryContainer(dir.resolve("missing"))
        // Adding a directory that does not exist makes build throw NoSuchFileException rather than
        // return a partial workspace.
        assertThrows<NoSuchFileException> { runtime.createWorkspace2Builder().container(slow).container(missing).build() }
    }

    @Test
    fun `evidence that a sink is reached`() {
        val callflow = runtime.callflowFactory.create(RTA_PLUS, workspace, JavaMainEntrypointStrategy().create(workspace))
        // The second sink is not in the workspace and does not show up in the output; only the
        // reached Base.area does.
        val sinks = setOf("$lib\$Base.area()I".methodSignature, "com.acme.Absent.run()V".methodSignature)
        val json = ObjectMapper().writeValueAsString(callflow.evidenceGraphDocument(sinks))
        // Nodes get @id values counting from 1, and edges refer to nodes by those ids, here main
        // (1) to Base.area (2).
        assertEquals(
            """{"version":"1","nodes":[{"@id":1,"signature":"$main"},{"@id":2,"signature":"$lib${'$'}Base.area()I"}],""" +
                """"edges":[{"nodeU":1,"nodeV":2}]}""",
            json
        )
        // Reading the JSON back and applying it to an empty Guava directed graph restores the
        // single edge.
        val graph = ObjectMapper().readValue(json, EvidenceGraphDocument::class.java).applyTo(GraphBuilder.directed().build())
        assertEquals(listOf("$main -> $lib\$Base.area()I"), graph.edges().map { "${it.nodeU().signature} -> ${it.nodeV().signature}" })
        // An empty set of sinks is refused with IllegalStateException.
        assertThrows<IllegalStateException> { callflow.evidenceGraph(emptySet()) }
    }

    @Test
    fun `hierarchy of the workspace`() {
        // Keeps the text after the first '$' of each class, which is its nested name, as a set, so
        // order does not count.
        fun names(classes: Sequence<WorkspaceClass>) = classes.map { "$it".substringAfter('$') }.toSet()
        val square = workspace.classOrNull("$lib\$Square".className)!!
        // allExtends runs from the direct superclass up to java/lang/Object.
        assertEquals(listOf("$lib\$Base", "java/lang/Object"), square.allExtends.map { "$it" })
        assertEquals(listOf("$lib\$Shape", "$lib\$Sized"), square.allImplements.map { "$it" })
        // Unlike allExtends, lineageOf yields only Square and Base, without java/lang/Object.
        assertEquals(listOf("Square", "Base"), workspace.lineageOf(square.name).map { "$it".substringAfter('$') }.toList())
        // The result includes Sized itself as well as the interface Shape, and not just the
        // classes.
        assertEquals(
            setOf("Sized", "Shape", "Base", "Square", "Circle", "Blob"),
            names(workspace.assignableTo("$lib\$Sized".className))
        )
        assertEquals(setOf("Base", "Square", "Circle", "Blob"), names(workspace.assignableTo("$lib\$Base".className)))
        // Only Square and Blob count as instantiated, which is the set RTA uses for area above.
        assertEquals(setOf("Square", "Blob"), names(workspace.classes { workspace.isInstantiated(it.name) }))
    }

    @Test
    fun `application namespaces as prefixes or regular expressions`() {
        // Returns the simple owner names, the part after the last '/', of the entry points found
        // under the given namespaces.
        fun owners(vararg namespaces: String) = ConcreteEntrypointStrategy().apply { this.namespaces = namespaces.toList() }
            .create(workspace).map { it.signature.owner.toString().substringAfterLast('/') }.toSet()
        val fixture = "com.telralix.cat.bomxray.java.callflow2.fixture"
        // "fixture.ap" is not a whole package name, yet it matches App, so a namespace works as a
        // plain string prefix.
        assertEquals(setOf("App"), owners("$fixture.ap"))
        assertEquals(setOf("App"), owners(".*\\.fixture\\.(app|web)"))
        // Matches nothing: this is not a prefix of the name, and a pattern that fits only part of
        // the name is not enough.
        assertEquals(setOf<String>(), owners("fixture\\.app"))
        // com.acme adds nothing. Shape and Sized are not among the owners, though the concrete Lib
        // classes are.
        assertEquals(
            setOf("App", "Lib", "Lib\$Base", "Lib\$Square", "Lib\$Circle", "Lib\$Blob"),
            owners("com.acme", "$fixture.lib", "$fixture.app")
        )
    }
}
