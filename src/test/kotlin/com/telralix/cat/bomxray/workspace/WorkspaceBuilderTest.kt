/*
 * Builds a workspace from compiled fixture classes, packed as a JAR and as a class folder, and
 * checks what the builder derives from them: namespaces, subtype queries, cached method bodies,
 * count metrics and phantom classes for types that are referenced but absent. Each test goes
 * through build, which passes the runtime's inspector, the given containers and a Guava method
 * body cache to a workspace builder. Fixture containers are written into a JUnit temporary
 * directory, so each test starts from fresh files.
 */
package com.telralix.cat.bomxray.workspace

import com.codahale.metrics.Gauge
import com.telralix.cat.bomxray.TestJars
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.file.DirectoryContainer
import com.telralix.cat.bomxray.container.jar.JarContainer
import com.telralix.cat.bomxray.embedded.BomXrayRuntime
import com.telralix.cat.bomxray.java.callflow2.fixture.app.App
import com.telralix.cat.bomxray.java.callflow2.fixture.lib.Lib
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.builder.GuavaMethodBodyCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class WorkspaceBuilderTest {
    private val runtime = BomXrayRuntime()
    /**
     * Lib's binary name in slash form, the form ClassName is given here; nested types are reached
     * by appending "$Base" and similar.
     */
    private val lib = Lib::class.java.name.replace('.', '/')

    /**
     * The cache is set inside apply, before build, so the built workspace uses it; the identity
     * check on the method body depends on this.
     */
    private fun build(vararg containers: Container) = runtime.createWorkspaceBuilder()
        .inspector(runtime.createClassInspector())
        .containers(containers.toList())
        .apply { methodBodyCache = GuavaMethodBodyCache() }
        .build()

    /**
     * Keeps only the part after the last dot, so nested names such as Lib$Square keep their $ and
     * sets compare without package prefixes.
     */
    private fun names(classes: Sequence<SkeletonClass>) = classes.map { it.name.name.substringAfterLast('.') }.toSet()

    @Test
    fun `class model of a JAR and a class folder`(@TempDir dir: Path) {
        val workspace = build(
            JarContainer.of(TestJars.jarOf(dir.resolve("app.jar"), App::class.java).toFile()),
            DirectoryContainer.of(TestJars.folderOf(dir.resolve("lib"), Lib::class.java, *Lib::class.java.declaredClasses))
        )
        // java.lang is expected though neither container holds it; its classes enter the model
        // because the fixtures refer to them.
        assertEquals(
            setOf(App::class.java.packageName, Lib::class.java.packageName, "java.lang"),
            workspace.namespaces.keySet()
        )
        // descendantsOf leaves out the queried class itself, while assignableTo below includes it;
        // that is the only difference between the two Sized expectations.
        assertEquals(setOf("Lib\$Square", "Lib\$Circle", "Lib\$Blob"), names(workspace.descendantsOf(ClassName("$lib\$Base"))))
        assertEquals(
            setOf("Lib\$Shape", "Lib\$Base", "Lib\$Square", "Lib\$Circle", "Lib\$Blob"),
            names(workspace.descendantsOf(ClassName("$lib\$Sized")))
        )
        assertEquals(setOf("Lib\$Sized", "Lib\$Shape", "Lib\$Base", "Lib\$Square", "Lib\$Circle", "Lib\$Blob"),
            names(workspace.assignableTo(ClassName("$lib\$Sized"))))
        // Finds App's entry by its slash-form name and takes its single method named main.
        val body = workspace.entry(ClassName(App::class.java.name.replace('.', '/'))).klass.methods
            .single { "${it.name}" == "main" }.body!!
        // Two get calls returning the same instance show the body is served from the cache instead
        // of being rebuilt on each call.
        assertSame(body.get(), body.get())
        // Each metric is a Gauge, so its current value is read by casting before comparing the
        // counts.
        assertEquals(
            mapOf("containers" to 3, "classes" to 10, "methods" to 15),
            WorkspaceMetricSet(workspace).metrics.mapValues { (it.value as Gauge<*>).value }
        )
    }

    @Test
    fun `phantoms for the classes and members used but absent`(@TempDir dir: Path) {
        // Only the app JAR is given, so the Lib types and the java.lang classes App uses must
        // appear as phantoms.
        val workspace = build(JarContainer.of(TestJars.jarOf(dir.resolve("app.jar"), App::class.java).toFile()))
        // Methods are listed as name plus descriptor and fields as name:type; String lists nothing
        // because only the type is referenced. Lib lists both reached and unreached, so phantom
        // members follow references in the code, not whether a call is reachable.
        assertEquals(
            mapOf(
                "Object" to listOf("<init>()V"), "String" to listOf(), "Lib" to listOf("reached()V", "unreached()V", "count:I"),
                "Lib\$Square" to listOf("<init>()V"), "Lib\$Blob" to listOf("<init>()V", "area()I"),
                "Lib\$Shape" to listOf("area()I"), "Lib\$Base" to listOf("area()I"),
            ),
            workspace.phantoms.associate {
                "${it.name}".substringAfterLast('.') to (it.methods + it.fields).map { m -> "$m".substringAfterLast('.') }
            }
        )
    }
}
