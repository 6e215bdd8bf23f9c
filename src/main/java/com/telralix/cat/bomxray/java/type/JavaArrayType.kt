/*
 * Builds the descriptor from the dimension count, e.g. element `I` with 2 dimensions gives `[[I`.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.ArrayType

class JavaArrayType(
    override val elementType: JavaType,
    override val dimensions: Int
) : JavaType("[".repeat(dimensions) + elementType.descriptor), ArrayType
