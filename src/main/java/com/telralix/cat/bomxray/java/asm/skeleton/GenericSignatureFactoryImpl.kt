/*
 * Wraps a present signature string without parsing it; a null signature stays null.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.GenericSignature

class GenericSignatureFactoryImpl : GenericSignatureFactory {
    override fun create(signature: String?): GenericSignature? = signature?.let(::GenericSignature)
}
