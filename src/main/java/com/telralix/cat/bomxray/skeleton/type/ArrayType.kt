package com.telralix.cat.bomxray.skeleton.type

interface ArrayType : ReferenceType {
    /**
     * The innermost non-array component.
     */
    val elementType: Type

    val dimensions: Int
}
