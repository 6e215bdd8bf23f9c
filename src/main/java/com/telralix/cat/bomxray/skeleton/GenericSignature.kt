package com.telralix.cat.bomxray.skeleton

/**
 * The raw generic `Signature` attribute.
 */
data class GenericSignature(val value: String)
