/*
 * Reads the Reads fixture and its nested types through the runtime's class inspector into the
 * JavaClass model. It checks method-signature parsing, class kinds, access-flag qualifiers, and
 * the calls, allocations and field accesses recorded for a method. It also checks that IINC comes
 * back expanded in the ClassNode handed to the inspector's consumer. A separate case checks which
 * pairs of types JavaTypeCompatibilityResolver accepts with no class hierarchy loaded.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.container.file.ClassContainer
import com.telralix.cat.bomxray.embedded.BomXrayRuntime
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.asm.ClassInspector
import com.telralix.cat.bomxray.java.asm.skeleton.fixture.Reads
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaTypeCompatibilityResolver
import com.telralix.cat.bomxray.java.type.JavaTypesFactory
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.Qualifiers
import java.util.function.BiConsumer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode

class ClassReadingTest {
    private val runtime = BomXrayRuntime()

    /**
     * The dotted binary name of the fixture; the parsing test also uses its slash form.
     */
    private val owner = "com.telralix.cat.bomxray.java.asm.skeleton.fixture.Reads"

    /**
     * Takes the first entry of a ClassContainer built from the loaded class. A caller can pass its
     * own inspector, which the IINC test uses to hook the consumer.
     */
    private fun read(klass: Class<*>, inspector: ClassInspector = runtime.createClassInspector()) =
        inspector.extract(ClassContainer(klass).first()) as JavaClass

    /**
     * single throws unless exactly one method matches. The descriptor tells apart methods that
     * share a name, such as the two compareTo methods.
     */
    private fun JavaClass.method(name: String, desc: String? = null) =
        methods.single { it.name.name == name && (desc == null || it.descriptor.toString() == desc) } as JavaMethod

    /**
     * The names are collected into a set, so their order and any repeats make no difference.
     */
    private fun q(vararg values: String) = Qualifiers(values.toSet())

    @Test
    fun `parses signatures and names as class files hold them`() {
        val klass = read(Reads::class.java)
        // The last recorded call in use is the static varargs call, as the list checked below also
        // shows.
        val read = klass.method("use").invokedMethods.last().signature
        // The format is owner.name(descriptor). The owner may be written with dots or with
        // slashes, and both forms parse to the same signature.
        val parsed = runtime.parseMethodSignature("$owner.varargs([Ljava/lang/String;)V")

        assertEquals(read, parsed)
        assertEquals(read, runtime.parseMethodSignature("${owner.replace('.', '/')}.varargs([Ljava/lang/String;)V"))
        assertEquals(owner.replace('.', '/'), parsed.owner.internalName)
        assertEquals("varargs", parsed.name.name)
        assertEquals("([Ljava/lang/String;)V", parsed.descriptor.toString())
        assertEquals(klass.method("<init>").name, runtime.parseMethodName("<init>"))
        // A signature with no owner is rejected, and so is one whose descriptor holds Q, which is
        // not a valid JVM type character.
        assertThrows<IllegalArgumentException> { runtime.parseMethodSignature("m(I)V") }
        assertThrows<IllegalArgumentException> { runtime.parseMethodSignature("a.B.m(Q)V") }
    }

    @Test
    fun `a class reads into its model`() {
        val klass = read(Reads::class.java)
        assertEquals(ClassKinds.CLASS_KIND, klass.kind)
        assertEquals(q("public", "super", "abstract"), klass.qualifiers)
        assertEquals("[java.lang.Thread] [java.lang.Comparable]", "${klass.supers} ${klass.interfaces}")

        val use = klass.method("use")
        // The list is compared in order, and each kind matches the invoke opcode used: interface,
        // virtual, special or static.
        assertEquals(listOf(
            "interface java.util.List.size()I",
            "virtual $owner.toString()Ljava/lang/String;",
            "special java.lang.StringBuilder.<init>()V",
            "virtual $owner.lambda\$use\$0()V",
            "special java.lang.Thread.run()V",
            "static $owner.varargs([Ljava/lang/String;)V",
        ), use.invokedMethods.map { "${it.kind} ${it.signature}" })
        assertEquals(Qualifiers.STATIC, use.invokedMethods.last().signature.qualifiers)
        // Array types are recorded as instantiations too, including a primitive array [J and the
        // two-level [[I.
        assertEquals("[Ljava/lang/StringBuilder;, [Ljava/lang/String;, [J, [[I]", use.instantiatedTypes.toString())
        assertEquals("[$owner.count:I, $owner.label:Ljava/lang/String;]", use.accessedFields.toString())
        // The count field is accessed as a static field and label as an instance field, in the
        // same order as the list above.
        assertEquals(listOf(Qualifiers.STATIC, Qualifiers.EMPTY), use.accessedFields.map { it.qualifiers })
    }

    @Test
    fun `kinds and qualifiers follow the access flags of each member kind`() {
        assertEquals(ClassKinds.INTERFACE_KIND, read(Reads.Api::class.java).kind)
        assertEquals(ClassKinds.ANNOTATION_KIND, read(Reads.Marker::class.java).kind)

        // 0x20, 0x40 and 0x80 mean other things on classes, fields and methods
        val klass = read(Reads::class.java)
        // On fields, 0x40 and 0x80 are volatile and transient; on methods they are bridge and
        // varargs, and 0x20 is synchronized. On the class itself, 0x20 is super, as asserted
        // above.
        assertEquals(q("protected", "volatile", "transient"), klass.fields.single { it.name.name == "label" }.qualifiers)
        assertEquals(q("public", "synchronized"), klass.method("use").qualifiers)
        assertEquals(q("static", "varargs"), klass.method("varargs").qualifiers)
        assertEquals(q("public", "bridge", "synthetic"), klass.method("compareTo", "(Ljava/lang/Object;)I").qualifiers)
    }

    @Test
    fun `IINC is read as load, constant, add and store`() {
        var node: ClassNode? = null
        // The consumer stores the ClassNode the inspector handled, so the expanded instructions
        // can be read from it after extraction.
        read(Reads::class.java, runtime.createClassInspector().apply { consumer = BiConsumer { _, it -> node = it } })
        val bump = node!!.methods.single { it.name == "bump" }
        // Each IINC on local 0 becomes four instructions: load, push the constant, add, and store.
        val expand = { c: String -> "ILOAD 0, $c, IADD, ISTORE 0" }
        // The steps 1, -1, 100 and 1000 pick ICONST_1, ICONST_M1, BIPUSH and SIPUSH by value
        // range. The opcode >= 0 filter drops ASM label, line and frame nodes, whose opcode is -1.
        assertEquals(listOf("ICONST_1", "ICONST_M1", "BIPUSH 100", "SIPUSH 1000").joinToString(", ", postfix = ", ILOAD 0, IRETURN") { expand(it) },
            bump.instructions.filter { it.opcode >= 0 }.joinToString(", ") { BasicDiagnosticHelper.describe(it) })
    }

    @Test
    fun `type compatibility follows the verifier without a hierarchy`() {
        val resolver = JavaTypeCompatibilityResolver(JavaTypesFactory())
        val factory = JavaTypeFactoryImpl()
        val compatible = { source: String, target: String ->
            val type = { d: String -> if (d == "null") JavaNullType else factory.create(Type.getType(d)) }
            resolver.isCompatible(type(source), type(target))
        }
        // Each entry is "source target". int flows into boolean, and an interface such as List
        // accepts String, because no hierarchy is there to refute it. Arrays are compatible with
        // Object, Cloneable and Serializable.
        val yes = listOf("[I [I", "I Z", "null Ljava/lang/String;", "Ljava/lang/String; Ljava/lang/Object;", "[I Ljava/lang/Cloneable;",
            "[I Ljava/io/Serializable;", "[[Ljava/lang/String; [Ljava/lang/Object;", "Ljava/util/List; Ljava/lang/String;")
        val no = listOf("J I", "I Ljava/lang/Object;", "null I", "[I [J", "[I [Ljava/lang/Object;", "Ljava/lang/Object; [I",
            "[I Ljava/lang/String;")
        // All pairs are checked as one list of booleans, the accepted pairs first and the refused
        // pairs after.
        assertEquals(yes.map { true } + no.map { false }, (yes + no).map { it.split(' ').let { (s, t) -> compatible(s, t) } })
    }
}
