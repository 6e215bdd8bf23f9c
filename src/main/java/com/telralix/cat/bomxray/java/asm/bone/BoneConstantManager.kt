/*
 * Interns the constant values of one method body. Every request goes through a map keyed by value
 * and type, so equal requests return the same ConstantValue object. The one-argument form picks a
 * Java type from the runtime class of the value and delegates to the two-argument form, and
 * nullConstant pairs null with the null type. Because the bean is prototype-scoped, each injection
 * gets its own cache.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.MemberHandle
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Type
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Creates the constants of a method, one per distinct value and type.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
class BoneConstantManager(private val typeFactory: JavaTypeFactory) {
    /**
     * The key pairs a value with its type. Calling constant(0) twice gives one object, while Int 0
     * and Long 0L stay distinct because the boxed values are not equal.
     */
    private val constants = mutableMapOf<Pair<Any?, JavaType>, ConstantValue>()

    fun constant(value: Any?, type: JavaType): ConstantValue =
        constants.getOrPut(value to type) { ConstantValue(value, type) }

    /**
     * A constant typed by its value: a boxed primitive, a String, a class or method type, a member handle
     * or a dynamic constant.
     */
    fun constant(value: Any?): ConstantValue = when (value) {
        // Null has no runtime class to inspect, so it is matched first.
        null -> nullConstant()
        is Int -> constant(value, typeFactory.create(Type.INT_TYPE))
        is Long -> constant(value, typeFactory.create(Type.LONG_TYPE))
        is Float -> constant(value, typeFactory.create(Type.FLOAT_TYPE))
        is Double -> constant(value, typeFactory.create(Type.DOUBLE_TYPE))
        is String -> constant(value, typeFactory.create(Type.getType(String::class.java)))
        is Type -> constant(value, typeFactory.create(Type.getObjectType(
            if (value.sort == Type.METHOD) "java/lang/invoke/MethodType" else "java/lang/Class"
        )))
        is MemberHandle -> constant(value, typeFactory.create(Type.getObjectType("java/lang/invoke/MethodHandle")))
        is ConstantDynamic -> constant(value, typeFactory.create(Type.getType(value.descriptor)))
        else -> throw IllegalArgumentException("Unsupported constant: $value (${value.javaClass})")
    }

    fun nullConstant(): ConstantValue = constant(null, JavaNullType)
}
