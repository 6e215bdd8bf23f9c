/*
 * Builds Graphviz HTML-like label fragments as plain strings. The tag helpers wrap their argument
 * without escaping it, so text should go through htmlsafe first. normalize then wraps the finished
 * markup in the angle brackets Graphviz expects.
 */
package com.telralix.cat.bomxray.graph.export.dot

import com.google.common.html.HtmlEscapers

/**
 * Builds Graphviz HTML-like labels.
 */
object DotHtml {
    /**
     * Numeric character reference for a non-breaking space.
     */
    const val NBSP = "&#160;"

    fun htmlsafe(text: String): String = HtmlEscapers.htmlEscaper().escape(text)

    fun bold(s: String) = "<B>$s</B>"

    fun italic(s: String) = "<I>$s</I>"

    fun code(s: String) = "<FONT FACE=\"monospace\">$s</FONT>"

    fun tablecell(content: String) = "<TD>$content</TD>"

    fun tablerow(format: String) = "<TR>$format</TR>"

    /**
     * Concatenates the parts, flattening [Iterable]s.
     */
    fun combine(vararg parts: Any): String =
        parts.joinToString("") { if (it is Iterable<*>) it.joinToString("") else it.toString() }

    /**
     * Only non-null attributes are written, so table("x", border = 0) gives <TABLE
     * BORDER="0">x</TABLE>.
     */
    fun table(content: String, border: Int? = null, cellborder: Int? = null, cellpadding: Int? = null): String {
        val attributes = mapOf("BORDER" to border, "CELLBORDER" to cellborder, "CELLPADDING" to cellpadding)
            .entries.filter { it.value != null }.joinToString("") { " ${it.key}=\"${it.value}\"" }
        return "<TABLE$attributes>$content</TABLE>"
    }

    /**
     * Trims and joins the lines of [html], wrapped as a Graphviz HTML label.
     */
    fun normalize(html: String) = html.lines().joinToString("") { it.trim() }.let { "<$it>" }
}
