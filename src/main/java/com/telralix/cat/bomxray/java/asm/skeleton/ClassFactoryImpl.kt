/*
 * Converts an ASM ClassNode into a JavaClass, handing each part to its injected factory: names,
 * qualifiers, version, descriptors, signatures and annotations. Fields and methods are built after
 * the class header and point back to the JavaClass being built. Each method with code gets a lazy
 * body supplier. Every method also gets its invoked methods, instantiated types and accessed
 * fields, gathered in one eager pass over its instructions.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.asm.bone.InvokeDynamicHandler
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaField
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import java.util.function.Supplier
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TypeInsnNode

/**
 * Turns a [ClassNode] into a [JavaClass]; stateless, so it may be called concurrently.
 */
@Suppress("LongParameterList")
class ClassFactoryImpl(
    private val typeFactory: JavaTypeFactory,
    private val classVersionFactory: ClassVersionFactory,
    private val classNameFactory: ClassNameFactory,
    private val genericSignatureFactory: GenericSignatureFactory,
    private val classQualifiersFactory: ClassQualifiersFactory,
    private val fieldQualifiersFactory: FieldQualifiersFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodQualifiersFactory: MethodQualifiersFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val methodBodyFactory: MethodBodyFactory,
    private val annotationFactory: AnnotationFactory,
    private val invokeDynamicHandler: InvokeDynamicHandler
) : ClassFactory {
    companion object {
        // Element descriptors of the NEWARRAY operands T_BOOLEAN (4) .. T_LONG (11)
        private const val NEWARRAY_ELEMENTS = "ZCFDBSIJ"
    }

    /**
     * Everything is set inside apply on a fresh JavaClass, so fields and methods reference the
     * same object that is returned.
     */
    override fun create(classNode: ClassNode): JavaClass = JavaClass().apply {
        val access = classNode.access
        name = classNameFactory.create(classNode.name)
        // Annotation types also carry ACC_INTERFACE, so the annotation test must come first.
        // Swapping the branches would classify every annotation as an interface.
        kind = when {
            access and Opcodes.ACC_ANNOTATION != 0 -> ClassKinds.ANNOTATION_KIND
            access and Opcodes.ACC_INTERFACE != 0 -> ClassKinds.INTERFACE_KIND
            else -> ClassKinds.CLASS_KIND
        }
        qualifiers = classQualifiersFactory.create(access)
        version = classVersionFactory.create(classNode.version)
        signature = genericSignatureFactory.create(classNode.signature)
        // A null superName gives an empty set.
        supers = setOfNotNull(classNode.superName).map { classNameFactory.create(it) }.toSet()
        // toSet collapses duplicate interface names.
        interfaces = classNode.interfaces.map { classNameFactory.create(it) }.toSet()
        annotations = annotationsOf(classNode.visibleAnnotations, classNode.invisibleAnnotations)
        // this here is the JavaClass under construction, passed as the declaringClass.
        fields = classNode.fields.map { createField(this, it) }
        methods = classNode.methods.map { createMethod(this, it) }
    }

    private fun createField(klass: JavaClass, node: FieldNode): JavaField = JavaField().apply {
        declaringClass = klass
        qualifiers = fieldQualifiersFactory.create(node.access)
        name = fieldNameFactory.create(node.name)
        descriptor = fieldDescriptorFactory.create(node.desc)
        signature = genericSignatureFactory.create(node.signature)
        // The constant value ASM read for the field, or null when there is none.
        value = node.value
        annotations = annotationsOf(node.visibleAnnotations, node.invisibleAnnotations)
    }

    private fun createMethod(klass: JavaClass, node: MethodNode): JavaMethod = JavaMethod().apply {
        declaringClass = klass
        qualifiers = methodQualifiersFactory.create(node.access)
        name = methodNameFactory.create(node.name)
        descriptor = methodDescriptorFactory.create(node.desc)
        exceptions = node.exceptions.map { classNameFactory.create(it) }
        genericSignature = genericSignatureFactory.create(node.signature)
        annotations = annotationsOf(node.visibleAnnotations, node.invisibleAnnotations)
        // Built lazily (and cached by the workspace), so no analysis runs while scanning
        if (node.instructions.size() > 0) {
            // The supplier captures klass and node, so the MethodNode stays referenced as long as
            // the supplier is.
            body = Supplier { methodBodyFactory.create(klass, node) }
        }
        // Runs eagerly, unlike the body, so every method with instructions is walked once at
        // creation.
        scanInstructions(this, node)
    }

    /**
     * Collects the calls, instantiations and field accesses of the method in one pass.
     */
    private fun scanInstructions(method: JavaMethod, node: MethodNode) {
        // invoked is a list, keeping every call in order with repeats. instantiated and accessed
        // are insertion-ordered sets that drop duplicates.
        val invoked = mutableListOf<MethodInvoke>()
        val instantiated = LinkedHashSet<JavaType>()
        val accessed = LinkedHashSet<FieldSignature>()

        for (insn in node.instructions) {
            when (insn) {
                is MethodInsnNode -> invoked += MethodInvoke(invokeKindOf(insn.opcode), MethodSignature(
                    classNameFactory.create(insn.owner),
                    methodNameFactory.create(insn.name),
                    methodDescriptorFactory.create(insn.desc),
                    if (insn.opcode == Opcodes.INVOKESTATIC) Qualifiers.STATIC else Qualifiers.EMPTY
                ))

                is FieldInsnNode -> accessed += FieldSignature(
                    classNameFactory.create(insn.owner),
                    fieldNameFactory.create(insn.name),
                    fieldDescriptorFactory.create(insn.desc),
                    if (insn.opcode == Opcodes.GETSTATIC || insn.opcode == Opcodes.PUTSTATIC) Qualifiers.STATIC else Qualifiers.EMPTY
                )

                // Lambdas resolve to their implementation; a constructor reference instantiates its owner
                is InvokeDynamicInsnNode -> invokeDynamicHandler.resolveInvoke(insn)?.let {
                    invoked += it
                    // Only a resolved constructor target counts as an instantiation. Other targets
                    // are just invocations, and a null resolution adds nothing.
                    if (it.signature.name.name == "<init>") {
                        instantiated += typeFactory.create(Type.getObjectType(it.signature.owner.internalName))
                    }
                }

                is TypeInsnNode -> when (insn.opcode) {
                    // Only NEW and ANEWARRAY record types; other TypeInsnNode opcodes such as
                    // CHECKCAST and INSTANCEOF are ignored.
                    Opcodes.NEW -> instantiated += typeFactory.create(Type.getObjectType(insn.desc))
                    Opcodes.ANEWARRAY -> instantiated += typeFactory.create(Type.getType("[" + Type.getObjectType(insn.desc).descriptor))
                }

                is IntInsnNode -> if (insn.opcode == Opcodes.NEWARRAY) {
                    // Subtracting T_BOOLEAN indexes the string: T_INT (10) gives index 6, which is
                    // I, so the type is [I.
                    instantiated += typeFactory.create(Type.getType("[" + NEWARRAY_ELEMENTS[insn.operand - Opcodes.T_BOOLEAN]))
                }

                is MultiANewArrayInsnNode -> instantiated += typeFactory.create(Type.getType(insn.desc))
            }
        }

        method.invokedMethods = invoked
        method.instantiatedTypes = instantiated
        method.accessedFields = accessed
    }

    /**
     * Visible annotations come first, then invisible ones, each tagged with its visibility; a null
     * list counts as empty.
     */
    private fun annotationsOf(visible: List<AnnotationNode>?, invisible: List<AnnotationNode>?): List<SkeletonAnnotation> =
        visible.orEmpty().map { annotationFactory.create(it, true) } + invisible.orEmpty().map { annotationFactory.create(it, false) }
}
