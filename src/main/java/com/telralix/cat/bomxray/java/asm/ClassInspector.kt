/*
 * Prototype-scoped inspector that turns class-file container entries into skeleton classes.
 * Entries pass the accept filter, and extract parses each one into an ASM ClassNode and converts
 * it to a JavaClass. It then hands both to the optional consumer before returning the class.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.container.ContainerEntry
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.inspect.InspectorSupport

import java.util.function.BiConsumer

import javax.inject.Inject

import org.objectweb.asm.tree.ClassNode
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("prototype")
class ClassInspector(@Inject private val classNodeFactory: ClassNodeFactory,
                     @Inject private val classFactory: ClassFactory
): InspectorSupport() {
    /**
     * Set this before extract runs to also receive each parsed ClassNode; if it is null, the node
     * is discarded after conversion.
     */
    var consumer: BiConsumer<SkeletonClass, ClassNode>? = null

    override fun accept(entry: ContainerEntry): Boolean {
        // Skips multi-release copies under META-INF/versions/, so only the base version of each
        // class is extracted.
        return entry.type.isKlass && !entry.path.startsWith("META-INF/versions/")
    }

    override fun extract(entry: ContainerEntry): SkeletonClass {
        val classNode = classNodeFactory.create(entry.path, entry.bytes)
        val klass: JavaClass = classFactory.create(classNode)
        consumer?.accept(klass, classNode)
        return klass
    }
}
