package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodSignature

interface MethodSignatureFactory {
    /**
     * Parses `owner.name(descriptor)`; the owner may be dotted or use slashes.
     */
    fun create(signature: String): MethodSignature
}
