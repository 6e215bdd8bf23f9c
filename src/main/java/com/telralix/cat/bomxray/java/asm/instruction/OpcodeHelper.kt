package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.Opcodes
import org.objectweb.asm.util.Printer

object OpcodeHelper {
    /**
     * Mnemonic of [opcode]; `NONE` for labels, line numbers and frames (-1).
     */
    fun nameOf(opcode: Int): String = Printer.OPCODES.getOrNull(opcode) ?: "NONE"

    fun describe(opcode: Int): String = "${nameOf(opcode)} ($opcode)"

    fun isReturn(opcode: Int): Boolean = opcode in Opcodes.IRETURN..Opcodes.RETURN

    fun isReturnNonVoid(opcode: Int): Boolean = opcode in Opcodes.IRETURN..Opcodes.ARETURN

    /**
     * Number of local or stack slots a value of [type] takes.
     */
    fun sizeOfType(type: JavaType): Int = if (type.descriptor == "J" || type.descriptor == "D") 2 else 1
}
