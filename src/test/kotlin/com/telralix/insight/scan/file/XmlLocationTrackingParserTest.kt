/*
 * Validates CycloneDX 1.4 BOM XML against its schema and checks that each error message carries
 * the line, column and element path where the error occurred, for both schema and syntax errors.
 */
package com.telralix.insight.scan.file

import org.cyclonedx.Version
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XmlLocationTrackingParserTest {
    private val bom = """
        <bom xmlns="http://cyclonedx.org/schema/bom/1.4" version="1">
        <components>
        <component type="library"><name>a</name><version>1</version></component>
        <component type="library"><name>b</name><version>1</version></component>
        </components>
        </bom>
    """.trimIndent()

    /**
     * Only message texts are returned, so tests compare plain strings; the input is the bytes of
     * the in-memory string.
     */
    private fun errors(xml: String) =
        XmlLocationTrackingParser().validate(xml.byteInputStream(), Version.VERSION_14).map { it.message }

    @Test
    fun `CycloneDX validation, a valid BOM has no errors, a schema error names line, column and path`() {
        assertEquals(emptyList<String>(), errors(bom))
        assertEquals(
            listOf("Line: 4, Column: 32, Path: /bom[1]/components[1]/component[2], Error: cvc-complex-type.2.4.a:"),
            errors(bom.replace("<name>b</name>", "<nam>b</nam>")).map { it!!.substringBefore(" Invalid content") })
    }

    @Test
    fun `an XML syntax error is reported once, with its location`() {
        assertEquals(
            listOf("Line: 5, Column: 3, Path: /bom[1]/components[1], Error: The element type \"components\" must be terminated by the matching end-tag \"</components>\"."),
            errors(bom.replace("</components>", "</componentz>")))
    }
}
