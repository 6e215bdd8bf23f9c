/*
 * Wraps the raw name as is, with no check or change.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldName

class FieldNameFactoryImpl : FieldNameFactory {
    override fun create(name: String): FieldName = FieldName(name)
}
