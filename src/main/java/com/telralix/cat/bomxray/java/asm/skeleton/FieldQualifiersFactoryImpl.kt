/*
 * Maps field access bits to qualifiers: the shared member flags plus volatile, transient and enum.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes

class FieldQualifiersFactoryImpl : FieldQualifiersFactory {
    companion object {
        /**
         * ACC_VOLATILE and ACC_TRANSIENT share their bits with method bridge and varargs, so they
         * belong only in the field table.
         */
        private val FLAGS = MEMBER_FLAGS + mapOf(
            Opcodes.ACC_VOLATILE to "volatile",
            Opcodes.ACC_TRANSIENT to "transient",
            Opcodes.ACC_ENUM to "enum",
        )
    }

    override fun create(access: Int): Qualifiers = qualifiersOf(access, FLAGS)
}
