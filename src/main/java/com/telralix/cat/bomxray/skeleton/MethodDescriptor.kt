/*
 * Prints the parameter types between parentheses, then the return type; for Java types, int and
 * void give `(I)V`.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.Type

data class MethodDescriptor(val parameters: List<Type>, val returns: Type) {
    override fun toString(): String = parameters.joinToString("", "(", ")") + returns
}
