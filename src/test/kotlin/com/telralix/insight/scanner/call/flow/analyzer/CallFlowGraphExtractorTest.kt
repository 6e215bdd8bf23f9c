/*
 * Runs the call flow extractor end to end over fixture JARs and matches the graph against
 * vulnerability signatures, checking which signatures the application reaches for each call graph
 * algorithm, with and without application namespaces. The config object supplies scan targets,
 * namespaces and string properties; newInstance reads it, buildCallFlowGraph scans the targets,
 * and buildVulnerabilitySignatureAnalysis matches signatures against the graph and reports
 * analyzer data and metrics. A second test checks that bad properties fail when the extractor is
 * created.
 */
package com.telralix.insight.scanner.call.flow.analyzer

import com.telralix.cat.bomxray.TestJars
import com.telralix.cat.bomxray.embedded.BomXrayRuntime
import com.telralix.cat.bomxray.java.callflow2.fixture.app.App
import com.telralix.cat.bomxray.java.callflow2.fixture.lib.Lib
import com.telralix.clm.dto.model.signature.ComponentWithSignatures
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList
import com.telralix.clm.dto.model.signature.FunctionSignature
import com.telralix.clm.dto.model.signature.Signature
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

class CallFlowGraphExtractorTest {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Properties become a map on each lookup, so a name that was not passed yields null.
     */
    private fun config(targets: List<Path>, namespaces: List<String>, vararg properties: Pair<String, String>) =
        object : CallFlowAnalysisConfig {
            override fun getProperty(name: String) = properties.toMap()[name]
            override fun getScanTargets() = targets.map { it.toString() }
            override fun getApplicationNamespaces() = namespaces
        }

    /**
     * The descriptor takes the form owner.name(descriptor); the anchor is the label reported back
     * for a match.
     */
    private fun signature(anchor: String, descriptor: String) = Signature().apply {
        this.anchor = anchor
        functionSignature = FunctionSignature().apply { functionDescriptor = descriptor }
    }

    @Test
    fun `vulnerable methods the application reaches, per algorithm, with and without namespaces`(@TempDir dir: Path) {
        val app = TestJars.jarOf(dir.resolve("app.jar"), App::class.java)
        val lib = TestJars.jarOf(dir.resolve("lib.jar"), Lib::class.java, *Lib::class.java.declaredClasses)
        val owner = Lib::class.java.name
        val components = ComponentWithSignaturesList().apply {
            components = listOf(ComponentWithSignatures().apply {
                // The unreached signature gives its owner in slash form while the others use dots;
                // it is still found when namespaces are set, so both forms are expected to match.
                signatures = listOf(
                    signature("reached", "$owner.reached()V"),
                    signature("unreached", "${owner.replace('.', '/')}.unreached()V"),
                    signature("circle", "$owner\$Circle.area()I"),
                    signature("base", "$owner\$Base.area()I"),
                )
            })
        }
        // Expected virtual area() hits per algorithm: cha reports both Circle and Base, RTA
        // reports none and rta-plus reports only Base; the names are given in mixed case and each
        // is expected to be accepted.
        val expected = mapOf("cha" to listOf("circle", "base"), "RTA" to listOf(), "rta-plus" to listOf("base"))
        for ((algorithm, virtual) in expected) {
            for (namespaces in listOf(listOf(), listOf(App::class.java.packageName))) {
                // missing.jar does not exist, yet the run succeeds and the metrics count only the
                // two real JARs.
                val config = config(listOf(app, lib, dir.resolve("missing.jar")), namespaces, "Algorithm" to algorithm)
                val result = CallFlowGraphExtractor.newInstance(log, config)
                    .buildCallFlowGraph()
                    .buildVulnerabilitySignatureAnalysis(components)

                // reached is found in every run, and unreached only when an application namespace
                // is set; the expected order is reached, unreached, then the virtual hits.
                val found = listOf("reached") + (if (namespaces.isEmpty()) listOf() else listOf("unreached")) + virtual
                assertEquals(found, result.signatures.map { it.anchor }, "$algorithm $namespaces")
                val metrics = result.metricsDTO
                // Expects two containers, eight class files, a byte total equal to the two JAR
                // sizes and a positive runtime; the version is compared with the one a fresh
                // runtime reports.
                assertEquals(
                    listOf("Bom-Xray", BomXrayRuntime().version, 2L, 8L, Files.size(app) + Files.size(lib), true),
                    listOf(result.analyzer.name, result.analyzer.version, metrics.numberOfContainers,
                        metrics.numberOfClassFiles, metrics.bytesOfContainers, metrics.millisecondsOfRuntime > 0)
                )
            }
        }
    }

    @Test
    fun `thread count 0 and an unknown algorithm are refused`() {
        // Each bad property must throw when newInstance is called, with no scan targets given.
        for (property in listOf("ThreadCount" to "0", "Algorithm" to "fastest")) {
            assertThrows<IllegalArgumentException> {
                CallFlowGraphExtractor.newInstance(log, config(listOf(), listOf(), property))
            }
        }
    }
}
