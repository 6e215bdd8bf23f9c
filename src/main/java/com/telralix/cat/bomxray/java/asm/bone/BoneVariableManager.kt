/*
 * Creates the named variables for a single method: this, parameters, locals and compiler
 * temporaries. It must be bound to a method context once, through init, before any parameter or
 * local is created, because slot kinds depend on whether the method is static and on its parameter
 * sizes. A single counter hands out the disambiguating numbers that the naming strategy receives.
 * Two lookup maps keep those numbers stable for repeated requests, so asking again for the same
 * slot and type, or the same slot, web and type, yields the same name.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.bone.variable.naming.SimpleVariableNameStrategy
import com.telralix.cat.bomxray.bone.variable.naming.VariableNameStrategy
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.type.Type
import mu.KotlinLogging
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope(SCOPE_PROTOTYPE)
class BoneVariableManager(private var diagnosticHelper: DiagnosticHelper) {
    /**
     * Can be swapped before variables are created; names produced earlier are not regenerated.
     */
    var variableNameStrategy: VariableNameStrategy = SimpleVariableNameStrategy.Builder().build()

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var methodContext: MethodContext

    /**
     * Shared by parameters, locals and temporaries, so each newly issued number is distinct across
     * all three.
     */
    private var counter = 0

    /**
     * Parameter numbers are keyed by slot and type only. Locals use the separate map below, so the
     * same slot and type gets a different number through each path.
     */
    private val slotTypeUnique: MutableMap<Pair<Int, JavaType>, Int> = LinkedHashMap()
    private val slotWebTypeUnique: MutableMap<UniqueLocalVariableIdentifier, Int> = LinkedHashMap()

    fun init(context: MethodContext) {
        // A second init is rejected rather than rebinding a manager whose names were already
        // issued for another method.
        if (::methodContext.isInitialized) throw IllegalStateException("Already initialized")
        log.trace { "Init: $context" }
        methodContext = context
    }

    private fun kindOf(index: Int): BoneSymbol.Kind {
        // Counts the slots the declared parameters occupy, as reported by the opcode helper.
        val parameterSlots = methodContext.parameters.sumOf { OpcodeHelper.sizeOfType(it) }
        // Worked example with parameter sizes summing to 3. In an instance method, slot 0 is THIS,
        // slots 1 to 3 are PARAM, and slot 4 and above are LOCAL. In a static method, slots 0 to 2
        // are PARAM and slot 3 and above are LOCAL.
        return when {
            (!methodContext.isStatic) && (index == 0) -> BoneSymbol.Kind.THIS
            (methodContext.isStatic) && (index in 0 until parameterSlots) -> BoneSymbol.Kind.PARAM
            //shift for instance methods (slot 0 holds "this")
            (!methodContext.isStatic) && (index in 1..parameterSlots) -> BoneSymbol.Kind.PARAM
            else -> BoneSymbol.Kind.LOCAL
        }
    }

    /**
     * getOrPut increments the counter only on the first request for a key; repeats return the
     * stored number.
     */
    private fun unique(index: Int, type: JavaType) = slotTypeUnique.getOrPut(index to type) { counter++ }

    /**
     * Including web means the same slot and type in different webs gets separate numbers and so
     * separate names.
     */
    private fun unique(index: Int, web: Int, type: JavaType) =
        slotWebTypeUnique.getOrPut(UniqueLocalVariableIdentifier(index, web, type)) { counter++ }


    fun createParameter(index: Int, type: JavaType): BoneVariable {
        log.trace { "Create parameter: $index; type: $type" }
        val kind = kindOf(index)
        val uniqueName =
            variableNameStrategy.createLocalName(index, type, kind, unique(index, type))
        val symbol = BoneSymbol(kind, uniqueName, type)
        return LocalVariable(symbol, type, uniqueName, index).also {
            log.trace { "Created parameter: $it" }
        }
    }

    /**
     * Kind still comes from the slot, so a local request for slot 0 in an instance method gets the
     * THIS kind.
     */
    fun createLocal(slot: Int, web: Int, type: JavaType): LocalVariable {
        log.trace { "Create local: slot $slot of type: $type" }
        val kind = kindOf(slot)
        val uniqueName = variableNameStrategy.createLocalName(slot, type, kind, unique(slot, web, type))
        val symbol = BoneSymbol(kind, uniqueName, type)
        return LocalVariable(symbol, type, uniqueName, slot).also {
            log.trace { "Created local: $it" }
        }
    }

    fun createTemporary(type: JavaType): TemporaryVariable {
        log.trace { "Create temporary: $type" }
        // Temporaries are never looked up again, so every call takes a fresh number.
        val unique = counter++
        val name = variableNameStrategy.createTemporaryName(type, unique)
        return TemporaryVariable(type, unique, name).also {
            log.trace { "Created temporary: $it" }
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }

    /**
     * A data class supplies value equality and hashing, so equal triples find the same map entry.
     */
    private data class UniqueLocalVariableIdentifier(val slot: Int, val web: Int, val type: JavaType)
}
