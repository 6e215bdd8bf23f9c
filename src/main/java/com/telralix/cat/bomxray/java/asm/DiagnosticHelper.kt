package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.util.Textifier
import org.objectweb.asm.util.TraceMethodVisitor

/**
 * Renders instructions and methods as text, naming labels through a [LabelResolver].
 */
open class DiagnosticHelper(private val labelResolver: LabelResolver) {
    fun describe(instruction: AbstractInsnNode): String {
        val textifier = LabelTextifier()
        instruction.accept(TraceMethodVisitor(textifier))
        return textifier.text.joinToString("").trim()
    }

    // Does not resolve labels: it may be called before the resolver knows them
    fun describe(method: MethodNode): String = method.name + method.desc

    private inner class LabelTextifier : Textifier(Opcodes.ASM9) {
        override fun appendLabel(label: Label) {
            stringBuilder.append(runCatching { labelResolver.apply(label) }.getOrElse { label.toString() })
        }
    }
}
