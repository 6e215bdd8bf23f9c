package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.ClassType

interface ClassNameFactory {
    fun create(type: ClassType): ClassName

    /**
     * Accepts internal (`a/b/C`) and dotted (`a.b.C`) names.
     */
    fun create(internalName: String): ClassName
}
