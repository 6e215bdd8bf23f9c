/*
 * Accumulates one method's parts while it is built into bone form: the method, parameters by
 * index, return type, exception handlers, variables with optional metadata, values, and statements
 * grouped into blocks keyed by label. Most add functions reject duplicates through check, so a
 * repeated call throws IllegalStateException rather than overwriting. A block is created the first
 * time addLabel, addStatement or getFirstOrNextStatementOrNull sees its label, and addLocation
 * needs that block to exist already. Values used by statements and expressions are registered
 * transitively as statements are added.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.java.asm.instruction.Instructions

import mu.KotlinLogging

class BonesBuilderContext(
    val instructions: Instructions
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Being a data class with only label in its constructor, two blocks with the same label are
     * equal and hash alike, whatever their statements or links.
     */
    data class Block(val label: BoneLabel) {
        var location: BoneLocation? = null
        val statements = mutableListOf<BoneStatement>()
        /**
         * next links are followed by getFirstOrNextStatementOrNull to skip blocks that have no
         * statements.
         */
        var next: Block? = null
        var previous: Block? = null

        /**
         * Lazy, so the first statement is fixed at first access, and reading it while statements
         * is empty throws NoSuchElementException; since statements are only appended, the cached
         * value stays the first one.
         */
        val head: BoneStatement by lazy { statements.first() }
        @Suppress("unused")
        val tail: BoneStatement by lazy { statements.last() }
    }

    var method: BoneMethod? = null

    /**
     * Keyed by parameter slot index; addParameter refuses a second variable for an index already
     * present.
     */
    val parameters: MutableMap<Int, BoneVariable> = mutableMapOf()

    var returnType: BoneValue? = null

    val exceptionHandlers: MutableSet<BoneExceptionHandler> = mutableSetOf()

    val variables: MutableSet<BoneVariable> = mutableSetOf()

    val localVariableMetadata: MutableSet<LocalVariableMetadata> = mutableSetOf()

    /**
     * Holds an entry only for variables that were added with non-null metadata.
     */
    val variableMetadata: MutableMap<BoneVariable, LocalVariableMetadata> = mutableMapOf()

    val labeledBlocks: MutableMap<BoneLabel, Block> = mutableMapOf()

    val values: MutableSet<BoneValue> = mutableSetOf()

    val statements = mutableListOf<BoneStatement>()

    private fun getOrCreateBlock(label: BoneLabel): Block {
        // getOrPut makes this idempotent: a second call with the same label returns the existing
        // block and logs nothing.
        return labeledBlocks.getOrPut(label) {
            log.trace { "Created block: $label" }
            Block(label)
        }
    }

    private fun getBlock(label: BoneLabel): Block {
        // Unlike getOrCreateBlock this never creates a block, so an unregistered label fails with
        // IllegalStateException.
        return checkNotNull(labeledBlocks[label]) { "Missing block: $label" }
    }

    fun getNextStatementOrNull(statement: BoneStatement): BoneStatement? {
        val i = statements.indexOf(statement)
        // Gives null both when the statement is absent and when it is last; with three statements,
        // index 2 gives null and index 1 gives statements[2].
        return if (i < 0 || i >= statements.size - 1) {
            null
        } else {
            statements[i + 1]
        }
    }

    fun getFirstOrNextStatementOrNull(label: BoneLabel): BoneStatement? {
        // Creates the block if absent, then walks next links until a block has a statement,
        // returning null if the chain ends first.
        var block: Block? = getOrCreateBlock(label)
        while (block != null && block.statements.isEmpty()) {
            block = block.next
        }
        return block?.head
    }


    //region Record Updates

    fun addMethod(method: BoneMethod) {
        check(this.method == null) { "Duplicate method: $method" }
        log.trace { "Add method: $method" }
        this.method = method
    }

    fun addParameter(index: Int, param: BoneVariable) {
        check(!parameters.containsKey(index)) { "Duplicate parameter: $param" }
        log.trace { "Add parameter: $param" }
        parameters[index] = param
    }

    fun addReturnType(value: BoneValue) {
        check(returnType == null) { "Duplicate return-type: $returnType" }
        log.trace { "Add return-type: $value" }
        returnType = value
    }

    fun addExceptionHandler(exceptionHandler: BoneExceptionHandler) {
        check(!exceptionHandlers.contains(exceptionHandler)) { "Duplicate exception-handler: $exceptionHandler" }
        log.trace { "Add exception-handler: $exceptionHandler" }
        exceptionHandlers += exceptionHandler
    }

    fun addLabel(label: BoneLabel) {
        log.trace { "Add label: $label" }
        getOrCreateBlock(label)
    }

    fun addLocation(label: BoneLabel, location: BoneLocation) {
        log.trace { "Add location: $label: $location" }

        val block = getBlock(label)
        // A second location for the same label is accepted and replaces the first; only a trace
        // message records it.
        if (block.location != null) {
            log.trace { "Duplicate block location: $label: previous=${block.location} updated=$location" }
        }
        block.location = location
    }

    fun addLocalVariableMetadata(metadata: LocalVariableMetadata) {
        check(!localVariableMetadata.contains(metadata)) { "Duplicate local-variable metadata: $metadata" }
        log.trace { "Add local-variable metadata: $metadata" }
        localVariableMetadata += metadata
    }

    fun addParameterVariable(variable: BoneVariable, metadata: LocalVariableMetadata?) {
        addVariable(variable, metadata)
    }

    fun addLocalVariable(variable: LocalVariable, metadata: LocalVariableMetadata?) {
        addVariable(variable, metadata)
    }

    fun addTemporaryVariable(variable: BoneVariable) {
        addVariable(variable, null)
    }

    private fun addVariable(variable: BoneVariable, metadata: LocalVariableMetadata?) {
        // Parameter, local and temporary variables share this one set, so one variable cannot be
        // added under two kinds.
        check(!variables.contains(variable)) { "Duplicate variable: $variable, metadata=$metadata" }
        log.trace { "Add variable: $variable, metadata=$metadata" }
        variables += variable

        if (metadata != null) {
            variableMetadata[variable] = metadata
        }
    }

    fun addValue(value: BoneValue) {
        check(!values.contains(value)) { "Duplicate value: $value" }
        log.trace { "Add value: $value" }
        values += value

        // The value is recorded before its operands are visited through maybeAddValue, so nested
        // expressions register recursively and a repeated operand, as in values [a, a], is added
        // once.
        if (value is BoneExpression) {
            value.values.forEach(this::maybeAddValue)
        }
    }

    fun maybeAddValue(value: BoneValue) {
        if (!values.contains(value)) {
            addValue(value)
        }
    }

    fun addStatement(label: BoneLabel, statement: BoneStatement): BoneStatement {
        val block = getOrCreateBlock(label)

        // Duplicates are checked per block only; the same statement can be added under another
        // label, and statement.block then holds the latest label.
        check(!block.statements.contains(statement)) { "Duplicate statement: $label: $statement" }
        log.trace { "Add statement: $label: $statement" }
        statement.block = block.label
        block.statements += statement
        // maybeAddValue skips operands already known, so values shared between statements do not
        // trip the duplicate check in addValue.
        statement.values.forEach(this::maybeAddValue)
        return statement
    }

    //endregion
}
