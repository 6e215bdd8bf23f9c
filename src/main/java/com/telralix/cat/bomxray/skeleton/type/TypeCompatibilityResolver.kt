package com.telralix.cat.bomxray.skeleton.type

/**
 * Decides whether a value of one type can be assigned to another type.
 */
interface TypeCompatibilityResolver {
    fun isCompatible(source: Type, target: Type): Boolean
}
