/*
 * Decides assignability by trying rules in order: equal descriptors, integer-category primitives,
 * then reference rules, with arrays compared one dimension at a time.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.ArrayType
import com.telralix.cat.bomxray.skeleton.type.ClassType
import com.telralix.cat.bomxray.skeleton.type.NullType
import com.telralix.cat.bomxray.skeleton.type.ReferenceType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver

/**
 * Assignability in the style of the JVM verifier, without a class hierarchy (class types are compatible).
 */
class JavaTypeCompatibilityResolver(typesFactory: JavaTypesFactory) : TypeCompatibilityResolver {
    companion object {
        /**
         * `in` tests substring containment, so the single-letter descriptors for boolean, byte,
         * char, short and int all match: `Z` to `S` is compatible, while `J` to `I` is not.
         */
        private const val INT_CATEGORY = "ZBCSI"
    }

    private val types = typesFactory.create()

    override fun isCompatible(source: Type, target: Type): Boolean = when {
        source == target -> true
        source is JavaPrimitiveType && target is JavaPrimitiveType ->
            source.descriptor in INT_CATEGORY && target.descriptor in INT_CATEGORY
        source !is ReferenceType || target !is ReferenceType -> false
        source is NullType || target == types.objectType -> true
        source is ArrayType -> target == types.cloneableType || target == types.serializableType ||
            (target is ArrayType && componentOf(source).let { it is ReferenceType && isCompatible(it, componentOf(target)) })
        else -> source is ClassType && target is ClassType
    }

    /**
     * Peels one dimension: `[[Ljava/lang/String;` gives `[Ljava/lang/String;`, and a
     * one-dimensional array gives its element type.
     */
    private fun componentOf(type: ArrayType): Type =
        if (type.dimensions == 1) type.elementType else JavaArrayType(type.elementType.java, type.dimensions - 1)
}
