/*
 * Wraps Guava's MoreObjects helper, named from a value's or class's simple name. For example,
 * create(entry).add("path", p) gives FileContainerEntry{path=p}.
 */
package com.telralix.cat.bomxray.common.text

import com.google.common.base.MoreObjects
import kotlin.reflect.KClass

/**
 * Builds `Name{name=value, value}` strings.
 */
class ToStringBuilder private constructor(name: String) {
    private val helper = MoreObjects.toStringHelper(name)

    fun add(name: String, value: Any?) = apply { helper.add(name, value) }

    fun add(value: Any?) = apply { helper.addValue(value) }

    fun build(): String = helper.toString()

    override fun toString() = build()

    companion object {
        fun create(value: Any) = ToStringBuilder(value.javaClass.simpleName)

        fun create(type: KClass<*>) = ToStringBuilder(type.java.simpleName)
    }
}
