package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.PrimitiveType

/**
 * One of `Z B C S I J F D`.
 */
class JavaPrimitiveType(descriptor: String) : JavaType(descriptor), PrimitiveType
