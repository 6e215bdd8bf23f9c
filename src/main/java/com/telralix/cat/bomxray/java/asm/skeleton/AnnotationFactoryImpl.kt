/*
 * Builds a SkeletonAnnotation from an AnnotationNode. The annotation type comes from the
 * descriptor, values are converted recursively, and nested annotations take the outer visibility.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode

class AnnotationFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val typeFactory: JavaTypeFactory,
    private val enumValueFactory: EnumValueFactory
) : AnnotationFactory {
    /**
     * An annotation with no values gives an empty map. Each name is cast to String.
     */
    override fun create(node: AnnotationNode, visible: Boolean): SkeletonAnnotation = SkeletonAnnotation(
        classNameFactory.create(Type.getType(node.desc).internalName),
        // Values alternate name and value
        node.values.orEmpty().chunked(2).associate { (name, value) -> name as String to convert(value, visible) },
        visible
    )

    /**
     * A Type is a class literal, a two-element array is an enum constant (descriptor, name), and
     * lists convert item by item. Other values pass through unchanged.
     */
    private fun convert(value: Any?, visible: Boolean): Any? = when (value) {
        is Type -> typeFactory.create(value)
        is Array<*> -> enumValueFactory.create(value[0] as String, value[1] as String)
        is AnnotationNode -> create(value, visible)
        is List<*> -> value.map { convert(it, visible) }
        else -> value
    }
}
