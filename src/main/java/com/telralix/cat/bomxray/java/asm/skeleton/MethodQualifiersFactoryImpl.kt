/*
 * Maps a method's access bit mask to Qualifiers using the shared member flags plus the flags that
 * only methods carry.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes

class MethodQualifiersFactoryImpl : MethodQualifiersFactory {
    companion object {
        /**
         * With map `+`, an entry here replaces any MEMBER_FLAGS entry on the same bit, since the
         * right-hand map wins.
         */
        private val FLAGS = MEMBER_FLAGS + mapOf(
            Opcodes.ACC_SYNCHRONIZED to "synchronized",
            Opcodes.ACC_BRIDGE to "bridge",
            Opcodes.ACC_VARARGS to "varargs",
            Opcodes.ACC_NATIVE to "native",
            Opcodes.ACC_ABSTRACT to "abstract",
            Opcodes.ACC_STRICT to "strict",
            Opcodes.ACC_MANDATED to "mandated",
        )
    }

    override fun create(access: Int): Qualifiers = qualifiersOf(access, FLAGS)
}
