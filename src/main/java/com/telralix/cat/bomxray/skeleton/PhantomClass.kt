package com.telralix.cat.bomxray.skeleton

/**
 * A placeholder for a class that is referenced but absent from the workspace.
 */
class PhantomClass : SkeletonClass() {
    override val isPhantom: Boolean = true

    init {
        qualifiers = Qualifiers.EMPTY
    }

    fun addMethod(method: SkeletonMethod) {
        if (methods.none { it.name == method.name && it.descriptor == method.descriptor }) {
            methods = methods + method
        }
    }

    fun addField(field: SkeletonField) {
        if (fields.none { it.name == field.name && it.descriptor == field.descriptor }) {
            fields = fields + field
        }
    }
}
