/*
 * Builds variable names for bytecode locals, parameters and temporaries. Each name is a prefix
 * derived from the variable's type, a separator, and then either the bare unique number or a kind
 * prefix joined to that number. Settings live in a mutable Builder whose build() passes a copy to
 * the private constructor. Later changes to a builder therefore never reach strategies it has
 * already built. create() runs a configuration lambda on a fresh Builder and builds it.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.naming.VariableNameStrategy
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.type.ArrayType
import com.telralix.cat.bomxray.skeleton.type.ClassType
import com.telralix.cat.bomxray.skeleton.type.NullType
import com.telralix.cat.bomxray.skeleton.type.PrimitiveType
import com.telralix.cat.bomxray.skeleton.type.Type

import mu.KotlinLogging

/**
 * A [VariableNameStrategy] which uses a basic implementation of Hungarian Notation to create variable names
 * from the variable types in java bytecode.
 */
class HungarianVariableNameStrategy private constructor(
    private val config: Builder
) : VariableNameStrategy {

    override fun createLocalName(index: Int, type: Type, kind: BoneSymbol.Kind, unique: Int): String {
        // The receiver gets thisName exactly as configured, with no type prefix and no number.
        return if (kind == BoneSymbol.Kind.THIS) {
            config.thisName
        } else {
            // Any kind other than PARAM, including any kind added later, falls back to the local
            // prefix.
            val prefix = if (kind == BoneSymbol.Kind.PARAM) config.paramPrefix else config.localPrefix
            val suffix = unique.toString()

            val name = if (!config.includePrefix) {
                suffix
            } else {
                prefix + config.prefixSeparator + suffix
            }

            // With defaults, a class-typed parameter numbered 3 becomes "r_param_3", or "r_3" when
            // includePrefix is false.
            hungarianPrefixOf(type) + config.hungarianPrefixSeparator + name
        }
    }

    override fun createTemporaryName(type: Type, unique: Int): String {
        val suffix = unique.toString()

        val name = if (!config.includePrefix) {
            suffix
        } else {
            config.temporaryPrefix + config.prefixSeparator + suffix
        }

        // Temporaries follow the same shape as locals, so with defaults a class-typed temporary
        // numbered 0 becomes "r_temp_0".
        return hungarianPrefixOf(type) + config.hungarianPrefixSeparator + name
    }

    data class Builder(
        // default to 'this'
        var thisName: String = "this",

        // prefix by default
        var includePrefix: Boolean = true,

        // default param_X where X is a unique number
        var paramPrefix: String = "param",

        // default local_X where X is a unique number
        var localPrefix: String = "local",

        // default temp_X where X is a unique number
        var temporaryPrefix: String = "temp",

        // underscore by default
        var prefixSeparator: String = "_",

        // underscore by default
        var hungarianPrefixSeparator: String = "_"
    ) {
        /**
         * Copying snapshots the builder so the built strategy keeps its own settings.
         */
        fun build() = HungarianVariableNameStrategy(copy())
    }

    companion object {
        private val log = KotlinLogging.logger { }

        /**
         * Fields the lambda leaves untouched keep the defaults declared in Builder.
         */
        inline fun create(configure: Builder.() -> Unit): HungarianVariableNameStrategy {
            return Builder()
                .apply { configure() }
                .build()
        }

        private fun hungarianPrefixOf(type: Type): String {
            // Arrays add one "a" per dimension, then recurse on the element type, so a
            // two-dimensional array of a class type yields "aar". Primitives use their lowercased
            // descriptor, while class and null types share "r".
            return when (type) {
                is PrimitiveType -> type.java.descriptor.lowercase()
                is ArrayType -> "a".repeat(type.dimensions) + hungarianPrefixOf(type.elementType)
                is ClassType -> "r"
                is NullType -> "r"
                else -> run {
                    // Unknown types still get a usable name, with "x" as the prefix, and a warning
                    // is logged instead of throwing.
                    log.warn { "Unmapped hungarian notation prefix for type: $type" }
                    "x"
                }
            }
        }
    }
}
