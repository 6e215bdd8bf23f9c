/*
 * Maps class access bits to qualifier names with a table of its own, separate from the shared
 * member flags.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes

class ClassQualifiersFactoryImpl : ClassQualifiersFactory {
    companion object {
        /**
         * ACC_SUPER shares its bit with ACC_SYNCHRONIZED on methods, so a class needs its own
         * table. Access 0x21, for example, yields public and super.
         */
        private val FLAGS = mapOf(
            Opcodes.ACC_PUBLIC to "public",
            Opcodes.ACC_FINAL to "final",
            Opcodes.ACC_SUPER to "super",
            Opcodes.ACC_INTERFACE to "interface",
            Opcodes.ACC_ABSTRACT to "abstract",
            Opcodes.ACC_SYNTHETIC to "synthetic",
            Opcodes.ACC_ANNOTATION to "annotation",
            Opcodes.ACC_ENUM to "enum",
            Opcodes.ACC_MODULE to "module",
            Opcodes.ACC_RECORD to "record",
            Opcodes.ACC_DEPRECATED to "deprecated",
        )
    }

    override fun create(access: Int): Qualifiers = qualifiersOf(access, FLAGS)
}
