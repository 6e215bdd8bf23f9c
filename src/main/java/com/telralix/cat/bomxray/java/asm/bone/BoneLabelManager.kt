/*
 * Maps one method's ASM labels and instructions to bone labels. A single init walks the
 * instruction list once, giving each LabelNode a new numbered BoneLabel and attributing every
 * instruction to the latest label. Instructions before the first label go to FIRST_LABEL. Forward
 * and reverse maps plus a creation-order list are filled during that walk, and the get operators
 * and the LabelResolver apply read them afterwards.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.collect.ImmutableList
import com.google.common.collect.LinkedListMultimap
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.java.asm.LabelResolver
import com.telralix.cat.bomxray.java.asm.MethodContext
import mu.KotlinLogging
import org.objectweb.asm.Label
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope(SCOPE_PROTOTYPE)
class BoneLabelManager : LabelResolver {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    /**
     * Doubles as the guard that makes init a one-time call.
     */
    private lateinit var methodContext: MethodContext

    // Maps ASM labels to bone labels
    private val labels = mutableMapOf<Label, BoneLabel>()
    private val _order = mutableListOf<BoneLabel>()
    /**
     * Each access copies the list, so callers get a snapshot.
     */
    val order: ImmutableList<BoneLabel> get() = ImmutableList.copyOf(_order)

    /**
     * Maps ASM instructions to bone labels
     */
    private val instructionLabels = mutableMapOf<AbstractInsnNode, BoneLabel>()
    /**
     * LinkedListMultimap keeps insertion order, so instructions come back in method order.
     */
    private val labelInstructions = LinkedListMultimap.create<BoneLabel, AbstractInsnNode>()

    fun init(context: MethodContext) {
        if (this::methodContext.isInitialized) {
            throw IllegalStateException("Already initialized")
        }

        log.trace { "Init: $context" }
        this.methodContext = context
        detectInstructionLabels(context.method)
    }

    fun instructions(label: BoneLabel): List<AbstractInsnNode> {
        return labelInstructions[label]
    }

    private fun detectInstructionLabels(method: MethodNode) {
        // ENTRY_LABEL here only means that no label has been seen yet.
        var lastLabel: BoneLabel = SentinelLabel.ENTRY_LABEL
        var id = 1

        for (instruction in method.instructions ) {
            if (instruction is LabelNode) {
                lastLabel = create(id++, instruction.label)
            }
            else if (lastLabel == SentinelLabel.ENTRY_LABEL) {
                // Example: for [ILOAD, L0, IRETURN], ILOAD goes to FIRST_LABEL, L0 gets id 1 and
                // IRETURN goes to L0; if the first instruction is a LabelNode, FIRST_LABEL is
                // never created.
                lastLabel = SpecialLabel.FIRST_LABEL
                _order += SpecialLabel.FIRST_LABEL
            }

            // A LabelNode is itself recorded under the label it starts.
            instructionLabels[instruction] = lastLabel
            labelInstructions.put(lastLabel, instruction)
        }
    }

    fun create(index: Int, label: Label): BoneLabel {
        require(!labels.containsKey(label)) { "Duplicate mapping for label: $label" }

        val name = label.toString()
        val result = BoneLabel.create(index, name)

        log.trace { "Created label: $result from $label" }

        labels[label] = result
        _order += result

        return result
    }

    operator fun get(label: Label): BoneLabel {
        // getValue throws NoSuchElementException for labels not registered during init or create.
        return labels.getValue(label)
    }

    operator fun get(labelNode: LabelNode): BoneLabel {
        return get(labelNode.label)
    }

    operator fun get(instruction: AbstractInsnNode): BoneLabel {
        return instructionLabels.getValue(instruction)
    }

    override fun apply(label: Label): String {
        return get(label).toString()
    }
}
