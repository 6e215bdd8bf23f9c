/*
 * Builds the collaborators needed to analyze one method and runs the analysis. Each run creates
 * one BoneLabelManager, shared by the diagnostic helper, the interpreter and the analyzer so that
 * all three use the same labels. The base InstructionInterpreter is wrapped in a
 * LoggingInterpreter at the configured level, which defaults to TRACE. A fresh InstructionAnalyzer
 * is built on each run, which fits its rule of initializing only once.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import mu.KotlinLogging
import org.objectweb.asm.tree.MethodNode

/**
 * Data-flow analysis.
 */
class InstructionAnalyzerTask(
    private val typeFactory: JavaTypeFactory,
    private val methodContextFactory: MethodContextFactory,
    private val className: String,
    private val method: MethodNode,
    private val level: Level = Level.TRACE
) : Task {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    override fun run(context: TaskContext) {
        // The builder context must already be in the task attributes; analysis results accumulate
        // there rather than being returned.
        val builderContext = context.attributes.require(InstructionsBuilderContext::class)

        val labelManager = BoneLabelManager()
        val diagnosticHelper = DiagnosticHelper(labelManager)

        val baseInterpreter = InstructionInterpreter(
            typeFactory,
            labelManager,
            builderContext
        )

        val interpreter = LoggingInterpreter(
            diagnosticHelper,
            baseInterpreter,
            level
        )

        val analyzer = InstructionAnalyzer(
            context.metrics,
            diagnosticHelper,
            methodContextFactory,
            typeFactory,
            labelManager,
            builderContext,
            interpreter
        )

        log.trace { "Analyzing: $className.${method.name}${method.desc}" }
        // The frames returned by analyze are discarded; only what the builder context recorded is
        // kept.
        analyzer.analyze(className, method)
    }
}
