/*
 * Contract wrapping an optional generic signature string, where a null input may give a null
 * result.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.GenericSignature

interface GenericSignatureFactory {
    fun create(signature: String?): GenericSignature?
}
