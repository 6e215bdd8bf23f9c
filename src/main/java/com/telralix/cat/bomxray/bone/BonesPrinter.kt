/*
 * Renders a Bones structure as indented text on a PrintWriter: a header with the class, the method
 * and the variables, then a body of labelled blocks, a routing table of block successors, and the
 * exception handlers, each part switched by its own flag. print resets the per-run state and
 * measures column widths (widest line number, label and exception type name) across the whole
 * Bones, then render writes the sections in a fixed order. The output helpers share the mutable
 * indent depth and currentLocation, so concurrent calls on one instance would interleave that
 * state. A single statement can also be rendered to a String.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneLabelIndexComparator
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.io.PrintBuffer

import java.io.PrintWriter

import kotlin.math.max

import mu.KotlinLogging

import org.springframework.stereotype.Component

/**
 * The flags and format strings below are public and mutable, so a change affects every later call
 * on the same instance.
 */
@Component
class BonesPrinter(
    private var textifier: BoneTextifier
) {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    var includeHeader = true
    var includeBody = true
    var includeLocations = true
    var includeRouting = true
    var includeExceptionHandlers = true

    /**
     * Floor for the routing label column: labels shorter than this are still padded to 6
     * characters, so short label names stay aligned.
     */
    var minLabelLength = 6
    var commentPrefix = "// "
    var lineNumberSeparator = " | "
    var codePrefix = "   "
    var indentPad = "  "

    /**
     * Set per statement in renderBlock and read by code() to fill the line-number gutter; null
     * prints a blank gutter of the same width.
     */
    private var currentLocation: BoneLocation? = null

    /**
     * The four values below are recomputed at the start of each print from the Bones being
     * printed, and the renderers rely on them for column widths.
     */
    private var maxLineNumber = 0
    private var maxLineNumberColumnLength = 0
    private var maxLabelLength = 0
    private var maxExceptionTypeLength = 0
    private var indent = 0

    fun print(out: PrintWriter, bones: Bones) {
        currentLocation = null
        indent = 0
        maxLineNumber = calculateMaxLineNumber(bones)
        maxLineNumberColumnLength = "$maxLineNumber".length
        maxLabelLength = calculateMaxLabelLength(bones)
        maxExceptionTypeLength = calculateMaxExceptionTypeLength(bones)
        render(out, bones)
    }

    /**
     * Statements without a location are skipped; if none has one the result is 0, which still
     * gives a one-character gutter.
     */
    private fun calculateMaxLineNumber(bones: Bones): Int {
        var result = 0
        for (statement in bones.statements) {
            statement.location?.let {
                result = max(result, it.line)
            }
        }
        return result
    }

    private fun calculateMaxLabelLength(bones: Bones): Int {
        var result = minLabelLength
        for (label in bones.labels) {
            // The width is measured on the textified label, the same text the routing table
            // prints.
            result = max(result, textifier.describe(label).length)
        }
        return result
    }

    private fun calculateMaxExceptionTypeLength(bones: Bones): Int {
        var result = 0
        // Destructuring takes only the first component of each handler, its exception type.
        for ((type) in bones.exceptionHandlers) {
            result = max(result, type.name.length)
        }
        return result
    }

    /**
     * Raises the depth only for the duration of block; the check catches an unbalanced decrement
     * that would push the depth below zero.
     */
    private fun indent(block: () -> Unit) {
        indent++
        block()
        indent--
        check(indent >= 0)
    }

    /**
     * Joins parts with spaces and splits on newlines, so a multi-line description gets the gutter,
     * codePrefix and indent on each line, with the same line number repeated.
     */
    private fun code(out: PrintWriter, vararg parts: Any?) {
        val sequence = parts.joinToString(" ")
        val lines = sequence.split("\n")

        for (line in lines) {
            if (includeLocations) {
                currentLocation?.let { loc ->
                    out.printf("%-${maxLineNumberColumnLength}s", loc.line)
                    out.print(lineNumberSeparator)
                } ?: run {
                    out.print(" ".repeat(maxLineNumberColumnLength))
                    out.print(lineNumberSeparator)
                }
            }

            out.print(codePrefix)
            out.print(indentPad.repeat(indent))
            out.println(line)
        }
    }

    /**
     * The header is printed at the current depth; the contents are not indented unless the block
     * calls indent itself, and a blank line closes the section.
     */
    private fun section(out: PrintWriter, name: String, block: () -> Unit) {
        out.print(indentPad.repeat(indent))
        out.println("[$name]")
        block()
        out.println()
    }

    /**
     * Unlike code(), prints no line-number gutter and no codePrefix; used for header, routing and
     * exception lines.
     */
    private fun println(out: PrintWriter, vararg parts: Any?) {
        out.print(indentPad.repeat(indent))
        out.println(parts.joinToString(" "))
    }

    private fun comment(out: PrintWriter, vararg parts: Any?) {
        out.print(commentPrefix)
        out.print(indentPad.repeat(indent))
        out.println(parts.joinToString(" "))
    }

    /**
     * Sections are emitted in this fixed order; each can be dropped independently through its
     * flag.
     */
    private fun render(out: PrintWriter, bones: Bones) {
        if (includeHeader) {
            renderHeader(out, bones)
        }
        if (includeBody) {
            renderBody(out, bones)
        }
        if (includeRouting) {
            renderRouting(out, bones)
        }
        if (includeExceptionHandlers) {
            renderExceptionHandlers(out, bones)
        }
    }

    /**
     * The class and method sections are always printed; the variable sections only when there are
     * variables.
     */
    private fun renderHeader(out: PrintWriter, bones: Bones) {
        renderClass(out, bones)
        renderMethod(out, bones)
        renderVariables(out, bones)
    }

    private fun renderClass(out: PrintWriter, bones: Bones) {
        section(out, "class") {
            indent {
                println(out, textifier.describe(bones.method.declaringClass))
            }
        }
    }

    private fun renderMethod(out: PrintWriter, bones: Bones) {
        section(out, "method") {
            bones.method.let { ref ->
                indent {
                    println(out, ref.name + ref.descriptor)
                }
            }
        }
    }

    private fun renderVariables(out: PrintWriter, bones: Bones) {
        // A local with metadata also shows its slot index, source name and scope; without metadata
        // only name and type are printed.
        if (bones.localVariables.any()) {
            section(out, "locals") {
                indent {
                    for (v in bones.localVariables) {
                        bones.localVariableMetadataOf(v)?.let { metadata ->
                            println(out,
                                "${v.name}:", "${textifier.describe(v.type)};",
                                "slot ${metadata.index}, \"${metadata.name}\", scope ${metadata.scope}"
                            )
                        } ?: println(out, "${v.name}:", textifier.describe(v.type))
                    }
                }
            }
        }
        if (bones.temporaryVariables.any()) {
            section(out, "temporary") {
                indent {
                    for (v in bones.temporaryVariables) {
                        println(out, "${v.name}:", textifier.describe(v.type))
                    }
                }
            }
        }
    }

    /**
     * Blocks are printed in the iteration order of bones.labels, each label followed by its
     * statements.
     */
    private fun renderBody(out: PrintWriter, bones: Bones) {
        section(out, "body") {
            for (label in bones.labels) {
                renderBlock(out, bones, label)
            }
        }
    }

    private fun renderBlock(out: PrintWriter, bones: Bones, label: BoneLabel) {
        renderLabel(out, label)
        for (stmt in bones.blockStatements(label)) {
            currentLocation = stmt.location
            renderStatement(out, stmt)
        }
    }

    /**
     * Labels get the blank gutter but no codePrefix or indent, so they start to the left of the
     * statements below them.
     */
    private fun renderLabel(out: PrintWriter, label: BoneLabel) {
        // Indent the label to align with statements.
        if (includeLocations) {
            out.print(" ".repeat(maxLineNumberColumnLength))
            out.print(lineNumberSeparator)
        }
        out.println(textifier.describe(label))
    }

    fun renderStatement(out: PrintWriter, statement: BoneStatement) {
        when (statement) {
            is ArrayStoreStatement -> {
                // Any other index kind fails with an IllegalStateException carrying this message,
                // before anything is printed.
                check(statement.index is ConstantValue || statement.index is BoneVariable) {
                    "Unexpected arraystore index: ${statement.index}; expected a Constant or Variable; found: ${statement.index}"
                }
                code(out,
                    "arraystore",
                    textifier.describe(statement.arrayref),
                    "[${textifier.describe(statement.index)}]",
                    "=", textifier.describe(statement.value)
                )
            }
            is AssignStatement -> {
                // Temporaries are printed with their type, like a declaration; locals and field
                // targets print only their name.
                when (val target = statement.variable) {
                    is LocalVariable -> {
                        code(out, textifier.describe(target), "=", textifier.describe(statement.value))
                    }
                    is TemporaryVariable -> {
                        code(out,
                            "${textifier.describe(target)}:", textifier.describe(target.type),
                            "=", textifier.describe(statement.value)
                        )
                    }
                    is FieldExpression -> {
                        code(out, textifier.describe(target), "=", textifier.describe(statement.value))
                    }
                    else -> {
                        // Any other target kind fails here rather than printing a partial line.
                        throw RuntimeException("Unhandled statement: $statement")
                    }
                }
            }
            is IfStatement -> {
                code(out,
                    "if", textifier.describe(statement.condition), "goto", textifier.describe(statement.label)
                )
            }
            is MonitorStatement -> {
                // ENTER prints "lock"; every other kind prints "unlock".
                code(out,
                    (if (statement.kind == MonitorStatement.Kind.ENTER) "lock" else "unlock"),
                    textifier.describe(statement.objectref)
                )
            }
            is InvokeStatement -> {
                code(out, textifier.describe(statement.expression))
            }
            is ReturnStatement -> {
                // A return without a value prints as a bare "return".
                statement.value?.let {
                    code(out, "return", textifier.describe(it))
                } ?: run {
                    code(out, "return")
                }
            }
            is GotoStatement -> {
                code(out, "goto", textifier.describe(statement.label))
            }
            is SwitchStatement -> {
                // The cases are one level deeper than the switch line, in the iteration order of
                // statement.labels, with default last and the closing brace back at the switch's
                // depth.
                code(out, "switch", textifier.describe(statement.index), "{")
                indent {
                    for ((key, goto) in statement.labels) {
                        code(out, "case", key, "goto", textifier.describe(goto))
                    }
                    code(out, "default", "goto", textifier.describe(statement.defaultLabel))
                }
                code(out, "}")
            }
            is ThrowStatement -> {
                code(out, "throw", textifier.describe(statement.value))
            }

            else -> {
                // Statement types not matched above raise an error naming the runtime class.
                throw RuntimeException("Unhandled statement: $statement (${statement.javaClass})")
            }
        }
    }

    /**
     * Writes into a PrintBuffer passed as the PrintWriter and returns its text; the gutter, indent
     * and widths come from whatever state the last print left behind.
     */
    fun renderStatement(statement: BoneStatement): String {
        val buff = PrintBuffer()
        renderStatement(buff, statement)
        return buff.toString()
    }

    private fun renderRouting(out: PrintWriter, bones: Bones) {
        section(out, "routing") {
            // Left-justifies each source label to maxLabelLength so the arrows line up.
            val labelFormat = "%-${maxLabelLength}s"

            // A target that is the entry label of a handler is shown as %throws(...) using the
            // label's toString rather than the textifier.
            val handlerLabels = bones.exceptionHandlers.map { it.label }
            val route = { label: BoneLabel, targets: Set<BoneLabel> ->
                println(out,
                    labelFormat.format(textifier.describe(label)),
                    "->",
                    targets.joinToString(transform = {
                        if (handlerLabels.contains(it)) "%throws($it)"
                        else textifier.describe(it)
                    })
                )
            }

            indent {
                // Every label except the exit sentinel gets one line; its successors are sorted
                // with BoneLabelIndexComparator, and toSet keeps that order.
                for (label in bones.labels - SentinelLabel.EXIT_LABEL) {
                    val successors = bones.blockSuccessors[label]
                    route(
                        label,
                        successors.sortedWith(BoneLabelIndexComparator()).toSet()
                    )
                }
            }
        }
    }

    private fun renderExceptionHandlers(out: PrintWriter, bones: Bones) {
        if (bones.exceptionHandlers.any()) {
            section(out, "exceptions") {
                indent {
                    // Pads type names to the widest one, e.g. with IOException (11) and Exception
                    // (9) the arrows line up after 11 characters.
                    val typeFormat = "%-${maxExceptionTypeLength}s"
                    for (handler in bones.exceptionHandlers) {
                        // Destructuring splits each handler into its exception type, its entry
                        // label and the scope it covers.
                        val (type, handlerLabel, scope) = handler
                        println(out,
                            typeFormat.format(type.name),
                            "->",
                            "${textifier.describe(handlerLabel)};", "scope $scope"
                        )
                    }
                }
            }
        }
    }
}
