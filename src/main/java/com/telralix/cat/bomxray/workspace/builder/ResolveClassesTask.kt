/*
 * Links every class reference in the workspace entries to either a known workspace class or a
 * phantom placeholder created on demand. References come from supertypes, interfaces, annotations,
 * field and method descriptors and declared exceptions, and for Java methods also from accessed
 * fields and invoked methods. run submits one subtask per entry, waits for all of them, then wraps
 * every phantom in a single PhantomContainer, registers each phantom as a workspace entry and
 * stores the container as a context attribute. The subtasks share the entries and phantoms maps,
 * and every lookup or phantom creation takes the lock on the phantoms map.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.common.thread.InterruptHelper
import com.telralix.cat.bomxray.container.PhantomContainer
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.PhantomField
import com.telralix.cat.bomxray.skeleton.PhantomMethod
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.type.ArrayType
import com.telralix.cat.bomxray.skeleton.type.ClassType
import com.telralix.cat.bomxray.skeleton.type.ReferenceType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.workspace.WorkspaceEntry

import java.util.Collections

import mu.KotlinLogging

/**
 * classNameFactory turns a ClassType from a descriptor into the ClassName used as the key of both
 * maps.
 */
class ResolveClassesTask(
    val classNameFactory: ClassNameFactory,
): Task {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    /**
     * Inner, so a subtask can reach the shared maps and resolveClass; each instance resolves
     * exactly one entry.
     */
    private inner class ResolveClassTask(val entry: WorkspaceEntry): Task {
        override fun run(context: TaskContext) {
            resolveClass(entry)
        }

        override fun toString(): String {
            return ToStringBuilder.create(this).add("entry", entry).build()
        }
    }

    /**
     * Both are assigned only in run, so any resolve method called before run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var entries: MutableMap<ClassName, WorkspaceEntry>
    private lateinit var phantoms: MutableMap<ClassName, PhantomClass>

    override fun run(context: TaskContext) {
        log.info { "Resolving classes" }

        val builderContext = context.attributes.require(WorkspaceBuilderContext::class)
        // The synchronized wrappers are views backed by the builder context's maps, so phantoms
        // created by subtasks and entries added below land in those maps too.
        entries = Collections.synchronizedMap(builderContext.entries)
        phantoms = Collections.synchronizedMap(builderContext.phantoms)

        // Subtasks only read entries, and entries is written only after join, so this loop does
        // not race with them.
        for (entry in entries.values) {
            context.submit(ResolveClassTask(entry))
        }
        // Phantoms must be complete before the container is built, so this waits for every
        // subtask.
        context.join()

        val container = PhantomContainer(phantoms.values.toList())
        for ((name, klass) in phantoms) {
            // Every phantom becomes an entry under its own name, and all of them share the one
            // container.
            entries[name] = WorkspaceEntry(container, klass)
        }
        context.attributes.set(container)
    }

    /**
     * Kind hints come from where a name appears: superclasses as CLASS_KIND, interfaces as
     * INTERFACE_KIND and annotations as ANNOTATION_KIND; only these three kinds of result are
     * stored on the entry, in declaration order.
     */
    private fun resolveClass(entry: WorkspaceEntry) {
        InterruptHelper.maybeInterrupt()
        val klass = entry.klass

        log.trace { "Resolve class: $klass" }
        klass.supers.forEach {
            val superClass = getClassOrPhantom(ClassKinds.CLASS_KIND, it)
            log.trace { "Super: $superClass" }
            entry.supers += superClass
        }

        klass.interfaces.forEach {
            val interfaceClass = getClassOrPhantom(ClassKinds.INTERFACE_KIND, it)
            log.trace { "Interface: $interfaceClass" }
            entry.interfaces += interfaceClass
        }

        klass.annotations.forEach {
            val annotationClass = getClassOrPhantom(ClassKinds.ANNOTATION_KIND, it.name)
            log.trace { "Annotation: $it" }
            entry.annotations += annotationClass
        }

        // Fields and methods are resolved only for their side effect of creating phantoms and
        // adding members to them.
        klass.fields.forEach {
            InterruptHelper.maybeInterrupt()
            resolveField(it)
        }

        klass.methods.forEach {
            InterruptHelper.maybeInterrupt()
            resolveMethod(it)
        }
    }

    private fun resolveField(field: SkeletonField) {
        log.trace { "Resolve field: $field" }
        resolveFieldDescriptor(field.descriptor)
    }

    /**
     * The looked-up class is only logged; the call matters because it creates a phantom when the
     * type's class is unknown.
     */
    private fun resolveFieldDescriptor(descriptor: FieldDescriptor) {
        log.trace { "Resolve field-descriptor: $descriptor" }
        val type = getClassOrPhantom(descriptor.type)
        if (type != null) {
            log.trace { "Type: $type" }
        }
    }

    private fun resolveMethod(method: SkeletonMethod) {
        log.trace { "Resolve method: $method" }
        resolveMethodDescriptor(method.descriptor)

        // A null exceptions list is skipped the same way as an empty one.
        method.exceptions?.forEachIndexed { i, it ->
            val exceptionClass = getClassOrPhantom(ClassKinds.CLASS_KIND, it)
            log.trace { "Exception[$i]: $exceptionClass" }
        }

        // Only a JavaMethod exposes the fields it accesses and the methods it invokes; these go
        // through the signature overloads, which can add members to phantom owners.
        if (method is JavaMethod) {
            method.accessedFields.forEach {
                resolveField(it)
            }

            method.invokedMethods.forEach {
                resolveMethod(it.signature)
            }
        }
    }

    private fun resolveMethod(signature: MethodSignature) {
        // The kind is UNKNOWN_KIND because a method reference does not show whether its owner is a
        // class or an interface.
        val klass = getClassOrPhantom(ClassKinds.UNKNOWN_KIND, signature.owner)

        // Add phantom methods to owner class
        if (klass is PhantomClass) {
            val method = createPhantomMethod(klass, signature)
            // Several subtasks can add members to the same phantom at once, so each add locks on
            // that phantom.
            synchronized(klass) {
                klass.addMethod(method)
            }
        }
    }

    private fun resolveMethodDescriptor(descriptor: MethodDescriptor) {
        log.trace { "Resolve method-descriptor: $descriptor" }
        descriptor.parameters.forEachIndexed { i, it ->
            val type = getClassOrPhantom(it)
            if (type != null) {
                log.trace { "Parameter[$i]: $type" }
            }
        }

        val returns = getClassOrPhantom(descriptor.returns)
        if (returns != null) {
            log.trace { "Returns: $returns" }
        }
    }

    private fun resolveField(signature: FieldSignature) {
        log.trace { "Resolve field signature: $signature" }
        val klass = getClassOrPhantom(ClassKinds.UNKNOWN_KIND, signature.owner)

        // Add phantom fields to owner class
        if (klass is PhantomClass) {
            val field = createPhantomField(klass, signature)
            synchronized(klass) {
                klass.addField(field)
            }
        }

        resolveFieldDescriptor(signature.descriptor)
    }

    /**
     * Looks in phantoms first, then among the workspace classes, and otherwise creates and records
     * a new phantom. If a phantom was first created from a method owner with UNKNOWN_KIND and
     * later appears as a superclass, its kind becomes CLASS_KIND. A kind other than UNKNOWN_KIND
     * is never changed, and workspace classes are never changed.
     */
    private fun getClassOrPhantom(kind: ClassKind, name: ClassName): SkeletonClass {
        // Locking the wrapper uses the same lock as its own methods, so the check and the insert
        // happen as one step and no name gets two phantoms.
        return synchronized(phantoms) {
            var klass: SkeletonClass? = phantoms[name]
            // If class is not a phantom, check if it can be resolved
            if (klass == null) {
                klass = entries[name]?.klass

                // If not resolved, then create a new phantom
                if (klass == null) {
                    log.trace { "Create phantom: $kind $name" }
                    klass = PhantomClass()
                    klass.kind = kind
                    klass.name = name
                    phantoms[name] = klass
                }
            }

            // Need to disambiguate
            else if ((klass.kind == ClassKinds.UNKNOWN_KIND) && (kind != ClassKinds.UNKNOWN_KIND)) {
                klass.kind = kind
            }

            klass
        }
    }

    /**
     * Arrays unwrap down to their element type, so String[][] resolves String. Other reference
     * types log a warning and return null; any other type returns null without a warning.
     */
    private fun getClassOrPhantom(type: Type): SkeletonClass? {
        if (type is ArrayType) {
            return getClassOrPhantom(type.elementType)
        }
        else if (type is ClassType) {
            val name = classNameFactory.create(type)
            return getClassOrPhantom(ClassKinds.UNKNOWN_KIND, name)
        }
        else if (type is ReferenceType) {
            log.warn { "Unable to determine phantom for reference-type: $type" }
        }
        return null
    }

    /**
     * The phantom member takes its qualifiers, name and descriptor from the call-site signature,
     * since no declaration exists.
     */
    private fun createPhantomMethod(klass: SkeletonClass, signature: MethodSignature): PhantomMethod {
        return PhantomMethod().apply {
            declaringClass = klass
            qualifiers = signature.qualifiers
            name = signature.name
            descriptor = signature.descriptor
        }
    }

    private fun createPhantomField(klass: SkeletonClass, signature: FieldSignature): PhantomField {
        return PhantomField().apply {
            declaringClass = klass
            qualifiers = signature.qualifiers
            name = signature.name
            descriptor = signature.descriptor
        }
    }
}
