/*
 * Builds ASM ClassNode trees from class bytes given as a ByteSource, a File or a loaded class.
 * Every input first goes through a rewriting pass that inlines JSR/RET subroutines for old class
 * versions and wraps each method in IincExpander. That pass writes new bytes with recomputed
 * maximums, and those bytes are parsed again into the returned node. When a log level is set and
 * enabled for this logger, the node is also printed as text to the log.
 */
package com.telralix.cat.bomxray.java.asm

import com.google.common.io.ByteSource
import com.google.common.io.Files
import com.telralix.cat.bomxray.common.ClassByteSource
import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.common.text.Snippet

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import kotlin.reflect.KClass

import mu.KotlinLogging

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.ClassWriter.COMPUTE_MAXS
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ASM9
import org.objectweb.asm.Opcodes.V1_1
import org.objectweb.asm.Opcodes.V1_6
import org.objectweb.asm.commons.JSRInlinerAdapter
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.TraceClassVisitor
import org.springframework.stereotype.Component

@Component
class ClassNodeFactory(private val parsingOptions: Int = DEFAULT_PARSING_OPTIONS,
                       private val level: Level? = null) {

    companion object {
        @JvmStatic
        private val log = KotlinLogging.logger { }

        /**
         * Zero sets no ClassReader skip flags, so debug information and stack map frames are all
         * parsed.
         */
        const val DEFAULT_PARSING_OPTIONS = 0
    }

    fun create(filename: String, input: ByteSource): ClassNode {
        log.trace { "Reading class: $filename; parsing-options: $parsingOptions" }

        val classNode = ClassNode()
        // The reader consumes the rewritten bytes, not the original input, so the returned node
        // reflects the inlining and expansion done by transform.
        transform(input).openStream().use { ClassReader(it).accept(classNode, parsingOptions) }

        // If enabled, trace class to the log
        maybeTrace(classNode, filename)

        return classNode
    }

    // Inlines JSR/RET subroutines of old class files and expands IINC instructions
    private fun transform(input: ByteSource): ByteSource {
        val classNode =  object: ClassNode(ASM9) {
            override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
                val v = super.visitMethod(access, name, descriptor, signature, exceptions)
                // JSR/RET may only appear before class version 50 (Java 6). V1_1 is tested on its
                // own because its constant carries a minor version that makes it compare greater
                // than V1_6.
                var mv = if (version == V1_1 || version < V1_6) {
                    JSRInlinerAdapter(v, access, name, descriptor, signature, exceptions)
                }
                else {
                    v
                }
                return IincExpander(mv)
            }
        }

        input.openStream().use { ClassReader(it).accept(classNode, parsingOptions) }

        // COMPUTE_MAXS recomputes max stack and max locals, which the inlined and expanded code
        // can change; stack map frames are not recomputed.
        val writer = ClassWriter(COMPUTE_MAXS)
        classNode.accept(writer)

        return ByteSource.wrap(writer.toByteArray())
    }

    private fun maybeTrace(classNode: ClassNode, filename: String) {
        level?.let {
            // Testing the level first avoids textifying the whole class when the message would be
            // dropped anyway.
            if (it.isEnabled(log)) {
                val buff = StringWriter()
                classNode.accept(TraceClassVisitor(null, ClassNodeTextifier(classNode), PrintWriter(buff, true)))
                level.log(log, "$filename:${Snippet.apply(buff)}")
            }
        }
    }

    fun create(file: File): ClassNode {
        return create(file.name, Files.asByteSource(file))
    }

    fun create(klass: Class<*>): ClassNode {
        return create(ClassByteSource.fileNameOf(klass), ClassByteSource.create(klass))
    }

    fun create(klass: KClass<*>): ClassNode {
        return create(klass.java)
    }
}
