/*
 * Turns the three-address representation into Java-like text. The public describe overloads
 * dispatch on labels, types, method signatures and values. Values recurse into their operands and
 * constants go through literal. Operation expressions go through a private overload that maps JVM
 * opcodes to Java syntax, using symbolOf for infix operators and the lowercase mnemonic as the
 * fallback.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.OperationExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.type.NullType
import com.telralix.cat.bomxray.skeleton.type.Type
import org.objectweb.asm.Opcodes.*
import org.springframework.stereotype.Component

/**
 * Renders labels, types, values and signatures as Java-like text.
 */
@Component
class BoneTextifier {
    fun describe(label: BoneLabel): String = label.toString()

    fun describe(type: Type): String = when (type) {
        is NullType -> "null"
        is JavaType -> type.name
        else -> type.toString()
    }

    /**
     * The raw JVM descriptor follows the method name directly, giving name(params)return.
     */
    fun describe(signature: MethodSignature): String = "${signature.owner.name}.${signature.name.name}${signature.descriptor}"

    /**
     * A field with a null objectref is static and is qualified by its owner's name instead.
     */
    fun describe(value: BoneValue): String = when (value) {
        is BoneVariable -> value.name
        is ConstantValue -> literal(value.value)
        is FieldExpression -> (value.objectref?.let { describe(it) } ?: value.field.owner.name) + "." + value.field.name.name
        is StandardInvokeExpression ->
            "${value.invoke.kind.name.lowercase()} ${describe(value.invoke.signature)}(${value.values.joinToString { describe(it) }})"
        is OperationExpression -> describe(value)
        else -> value.toString()
    }

    private fun literal(value: Any?): String = when (value) {
        // Strings have backslash, quote and newline escaped, and Long and Float get L and F
        // suffixes. An ASM method type prints as its descriptor, and any other ASM type prints as
        // a class literal.
        null -> "null"
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
        is Long -> "${value}L"
        is Float -> "${value}F"
        is org.objectweb.asm.Type ->
            if (value.sort == org.objectweb.asm.Type.METHOD) value.descriptor else "${value.className}.class"
        else -> value.toString()
    }

    private fun describe(e: OperationExpression): String {
        val v = e.values.map { describe(it) }
        return when (e.opcode) {
            OperationExpression.CAUGHT -> "caught ${describe(e.type)}"
            NEW -> "new ${describe(e.type)}"
            // Assumes the type text ends in one [] per dimension and fills the first v.size pairs
            // with the dimension values, so int[][] with values [n] gives new int[n][].
            NEWARRAY, ANEWARRAY, MULTIANEWARRAY ->
                "new " + describe(e.type).replaceFirst("[]".repeat(v.size), v.joinToString("") { "[$it]" })
            ARRAYLENGTH -> "${v[0]}.length"
            in IALOAD..SALOAD -> "${v[0]}[${v[1]}]"
            // operand must be set for INSTANCEOF, or !! throws.
            INSTANCEOF -> "${v[0]} instanceof ${describe(e.operand!!)}"
            CHECKCAST, in I2L..I2S -> "(${describe(e.type)}) ${v[0]}"
            in INEG..DNEG -> "-${v[0]}"
            else -> symbolOf(e.opcode)?.let { "${v[0]} $it ${v[1]}" }
                ?: "${OpcodeHelper.nameOf(e.opcode).lowercase()}(${v.joinToString()})"
        }
    }

    /**
     * Gives the infix operator for two-operand arithmetic, shift, bitwise and jump-condition
     * opcodes, or null so the caller falls back to mnemonic(args). The ranges rely on JVM opcode
     * order, where each arithmetic group runs I, L, F, D consecutively.
     */
    private fun symbolOf(opcode: Int): String? = when (opcode) {
        in IADD..DADD -> "+"
        in ISUB..DSUB -> "-"
        in IMUL..DMUL -> "*"
        in IDIV..DDIV -> "/"
        in IREM..DREM -> "%"
        ISHL, LSHL -> "<<"
        ISHR, LSHR -> ">>"
        IUSHR, LUSHR -> ">>>"
        IAND, LAND -> "&"
        IOR, LOR -> "|"
        IXOR, LXOR -> "^"
        IFEQ, IF_ICMPEQ, IF_ACMPEQ, IFNULL -> "=="
        IFNE, IF_ICMPNE, IF_ACMPNE, IFNONNULL -> "!="
        IFLT, IF_ICMPLT -> "<"
        IFGE, IF_ICMPGE -> ">="
        IFGT, IF_ICMPGT -> ">"
        IFLE, IF_ICMPLE -> "<="
        else -> null
    }
}
