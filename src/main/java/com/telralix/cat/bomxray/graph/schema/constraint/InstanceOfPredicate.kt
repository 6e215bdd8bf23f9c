/*
 * Tests whether a candidate's runtime class is, or is a subclass of, any of the held classes.
 * toString lists their simple names joined by " or ".
 */
package com.telralix.cat.bomxray.graph.schema.constraint

import java.util.function.Predicate

import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

class InstanceOfPredicate internal constructor(private val classes: Array<KClass<*>>) : Predicate<Any> {

    override fun test(candidate: Any): Boolean {
        return classes.any {candidate::class.isSubclassOf(it)}
    }

    override fun toString(): String {
        return "Is an instance-of ${classes.joinToString(" or ") { it.java.simpleName }}"
    }
}
