/*
 * Tokenizes class names and descriptors into string lists and renders token lists back; the
 * top-level atomize functions and atomized properties wrap these tokens as Atoms, either through
 * an AtomManager or directly, for the workspace name and descriptor types.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.Atom
import com.telralix.cat.bomxray.common.text.AtomManager
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName

/**
 * Splits JVM names and descriptors into tokens, so that slash and dotted forms give the same tokens.
 *
 * A descriptor gives one `[` per array dimension, then a primitive letter, or `L`, the name segments and `;`.
 */
object JavaTypeNameTokenizer {
    fun tokenizeClassInternalName(name: String): List<String> =
        if (name.startsWith("[")) tokenizeTypeDescriptor(name) else name.split('/', '.')

    /**
     * `[[Ljava/lang/String;` counts 2 dimensions and yields `[`, `[`, `L`, `java`, `lang`,
     * `String`, `;`, while `I` yields just `I`.
     */
    fun tokenizeTypeDescriptor(descriptor: String): List<String> {
        val dimensions = descriptor.takeWhile { it == '[' }.length
        val element = descriptor.substring(dimensions)
        val tokens = if (element.startsWith("L")) {
            // Dropping the leading `L` and the trailing `;` leaves the internal name, so dotted
            // and slash forms tokenize alike.
            listOf("L") + tokenizeClassInternalName(element.substring(1, element.length - 1)) + ";"
        } else {
            listOf(element)
        }
        return List(dimensions) { "[" } + tokens
    }

    /**
     * Renders descriptor tokens back to the JVM descriptor.
     */
    internal fun render(atoms: List<Atom>): String = buildString {
        // `inside` is true between an `L` and its `;`, where segments are joined by `/`, and
        // `first` suppresses the slash before a class name's first segment; tokens `[`, `L`, `a`,
        // `B`, `;` render as `[La/B;`.
        var inside = false
        var first = false
        for (atom in atoms) {
            val value = atom.value
            when {
                !inside -> {
                    append(value)
                    inside = value == "L"
                    first = true
                }
                value == ";" -> {
                    append(value)
                    inside = false
                }
                else -> {
                    if (!first) append('/')
                    append(value)
                    first = false
                }
            }
        }
    }
}

fun atomize(atoms: AtomManager, className: ClassName): List<Atom> =
    atoms.listOf(JavaTypeNameTokenizer.tokenizeClassInternalName(className.internalName))

fun atomize(atoms: AtomManager, type: JavaType): List<Atom> =
    atoms.listOf(JavaTypeNameTokenizer.tokenizeTypeDescriptor(type.descriptor))

val JavaType.atomized: List<Atom>
    get() = JavaTypeNameTokenizer.tokenizeTypeDescriptor(descriptor).map(::Atom)

val List<JavaType>.atomized: List<Atom>
    get() = flatMap { it.atomized }
