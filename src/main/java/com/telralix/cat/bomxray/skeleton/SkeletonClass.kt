/*
 * Base class model holding a name, kind, supertypes, interfaces, fields, methods and a phantom
 * flag, with qualifiers and annotations inherited from the base.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.common.text.ToStringBuilder

abstract class SkeletonClass : SkeletonBase() {
    /**
     * Must be assigned before toString runs, since reading an unset lateinit throws.
     */
    lateinit var name: ClassName

    var kind: ClassKind = ClassKinds.UNKNOWN_KIND

    var supers: Set<ClassName> = emptySet()

    /**
     * In declaration order.
     */
    var interfaces: Set<ClassName> = emptySet()

    var fields: List<SkeletonField> = emptyList()

    var methods: List<SkeletonMethod> = emptyList()

    open val isPhantom: Boolean = false

    override fun toString(): String = ToStringBuilder.create(this).add("name", name).add("kind", kind).build()
}
