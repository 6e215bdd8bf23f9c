/*
 * Turns a descriptor such as Ljava/lang/annotation/RetentionPolicy; into its internal name before
 * naming the class, and keeps the value string as given.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.EnumValue
import org.objectweb.asm.Type

class EnumValueFactoryImpl(private val classNameFactory: ClassNameFactory) : EnumValueFactory {
    override fun create(descriptor: String, value: String): EnumValue =
        EnumValue(classNameFactory.create(Type.getType(descriptor).internalName), value)
}
