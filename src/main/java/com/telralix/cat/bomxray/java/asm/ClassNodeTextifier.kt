package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.Textifier

/**
 * A [Textifier] for trace dumps of [classNode].
 */
class ClassNodeTextifier(@Suppress("UNUSED_PARAMETER") classNode: ClassNode) : Textifier(Opcodes.ASM9)
