/*
 * Turns decoded bytecode instructions and already-built operand values into statement objects.
 * Instructions that carry jump targets (goto, conditional jumps, both switch forms) have their ASM
 * label nodes resolved through the shared label manager, so every statement refers to the same
 * label objects. Field writes are not a separate statement kind: they become assignments whose
 * target is a field-access expression built by the expression factory. Switch instructions are
 * first flattened into a key-to-label map and then passed to the general switch builder.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each injection point its own factory, but it shares whatever label manager
 * and expression factory instances it is given.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
class BoneStatementFactory(
    private val labelManager: BoneLabelManager,
    private val expressionFactory: BoneExpressionFactory
) {
    fun assign(variable: BoneValue, value: BoneValue) = AssignStatement(variable, value)

    /**
     * A field store is modelled as assigning into the same expression a field read would produce,
     * so reads and writes of one field use one kind of target.
     */
    fun putField(instruction: FieldInsnNode, objectref: BoneValue, value: BoneValue) =
        assign(expressionFactory.getField(instruction, objectref), value)

    fun putStatic(instruction: FieldInsnNode, value: BoneValue) =
        assign(expressionFactory.getStatic(instruction), value)

    fun returnStatement(value: BoneValue) = ReturnStatement(value)
    /**
     * A null value marks a return with no operand, such as a return from a void method.
     */
    fun returnStatement() = ReturnStatement(null)

    fun gotoStatement(label: BoneLabel) = GotoStatement(label)
    fun gotoStatement(instruction: JumpInsnNode) = gotoStatement(labelManager[instruction.label])

    fun arrayStore(arrayref: BoneValue, index: BoneValue, value: BoneValue) =
        ArrayStoreStatement(arrayref, index, value)

    fun monitorEnter(objectref: BoneValue) =
        MonitorStatement(
            MonitorStatement.Kind.ENTER,
            objectref
        )

    fun monitorExit(objectref: BoneValue) =
        MonitorStatement(
            MonitorStatement.Kind.EXIT,
            objectref
        )

    fun throwStatement(objectref: BoneValue, handler: BoneExceptionHandler?) =
        ThrowStatement(objectref, handler)

    /**
     * Only the jump target is taken from the instruction; the caller has already built the
     * condition, and the fall-through path is not recorded here.
     */
    fun ifStatement(instruction: JumpInsnNode, condition: BoneValue) =
        IfStatement(condition, labelManager[instruction.label])

    fun switchStatement(
        labels: Map<Int, BoneLabel>,
        defaultLabel: BoneLabel,
        index: BoneValue
    ) =
        SwitchStatement(labels, defaultLabel, index)

    /**
     * A table switch lists one label for each key in the dense range min..max, in order.
     */
    fun tableSwitch(instruction: TableSwitchInsnNode, index: BoneValue): SwitchStatement {
        // Fails with IllegalArgumentException when the label count does not match the range; for
        // example, min 3 and max 5 need exactly 3 labels.
        require(instruction.labels.size == instruction.max - instruction.min + 1)
        // LinkedHashMap keeps the keys in ascending instruction order for anything that iterates
        // the cases later.
        val labels: MutableMap<Int, BoneLabel> = LinkedHashMap(instruction.labels.size)
        for ((i, label) in instruction.labels.withIndex()) {
            // Position i maps to key min + i; with min 3, labels at positions 0, 1 and 2 become
            // keys 3, 4 and 5.
            val key = instruction.min + i
            labels[key] = labelManager[label]
        }
        return switchStatement(labels, labelManager[instruction.dflt], index)
    }

    fun lookupSwitch(instruction: LookupSwitchInsnNode, key: BoneValue): SwitchStatement {
        // Keys and labels are parallel arrays, so their lengths must match or the call fails with
        // IllegalArgumentException.
        require(instruction.keys.size == instruction.labels.size)
        val labels: MutableMap<Int, BoneLabel> = LinkedHashMap<Int, BoneLabel>(instruction.keys.size)
        for (i in instruction.keys.indices) {
            val label = labelManager[instruction.labels[i]]
            // If a key repeated, the later entry would replace the earlier one in the map.
            labels[instruction.keys[i]] = label
        }
        return switchStatement(
            labels,
            labelManager[instruction.dflt],
            key
        )
    }

    fun invoke(expression: StandardInvokeExpression) = InvokeStatement(expression)
}
