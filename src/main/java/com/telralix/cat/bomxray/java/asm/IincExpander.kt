package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Expands `IINC` into `ILOAD`, constant, `IADD`, `ISTORE`, so local loads and stores are explicit.
 */
class IincExpander(mv: MethodVisitor?) : MethodVisitor(Opcodes.ASM9, mv) {
    override fun visitIincInsn(varIndex: Int, increment: Int) {
        super.visitVarInsn(Opcodes.ILOAD, varIndex)
        when (increment) {
            in -1..5 -> super.visitInsn(Opcodes.ICONST_0 + increment)
            in -128..127 -> super.visitIntInsn(Opcodes.BIPUSH, increment)
            else -> super.visitIntInsn(Opcodes.SIPUSH, increment) // IINC increments fit in a short
        }
        super.visitInsn(Opcodes.IADD)
        super.visitVarInsn(Opcodes.ISTORE, varIndex)
    }
}
