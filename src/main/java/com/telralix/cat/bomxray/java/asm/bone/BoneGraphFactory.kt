/*
 * Builds the bone graph for one method by creating fresh per-call helpers, initialising them from
 * the method's context and running a chain of tasks over the given instructions. The label
 * manager, constant manager and expression factory come from providers, while the variable manager
 * and statement factory are constructed here. The same instances go to both the invoke-dynamic
 * handler and the transform task. All tasks share one TaskAttributes object seeded with the
 * builder context, and the resulting MutableGraph is read back from it after the run.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.Bones
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.type.JavaTypes
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver
import java.util.concurrent.Executors
import javax.inject.Provider
import mu.KotlinLogging
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

@Suppress("LongParameterList")
@Component
class BoneGraphFactory(
    private val typesProvider: Provider<JavaTypes>,
    private val typeFactory: JavaTypeFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private val classNameFactory: ClassNameFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val memberHandleFactory: MemberHandleFactory,
    private val methodContextFactory: MethodContextFactory,

    private val labelManagerProvider: Provider<BoneLabelManager>,
    private val constantManagerProvider: Provider<BoneConstantManager>,
    private val expressionFactoryProvider: Provider<BoneExpressionFactory>,
) {
    companion object {
        private val log = KotlinLogging.logger { }
    }

    /**
     * Copied into each new variable manager when create is called, so a change only affects later
     * calls.
     */
    var variableNameStrategy =
        HungarianVariableNameStrategy.create { includePrefix = false }
    /**
     * When true, a verification task is appended after the metrics task.
     */
    var verify = false

    /**
     * Both class overloads reduce the class to its internal name and delegate to the string
     * version.
     */
    fun create(klass: ClassNode, method: MethodNode, instructions: Instructions): Bones {
        return create(klass.name, method, instructions)
    }

    fun create(klass: SkeletonClass, method: MethodNode, instructions: Instructions): Bones {
        return create(klass.name.internalName, method, instructions)
    }

    fun create(className: String, method: MethodNode, instructions: Instructions): Bones {
        // BoneLabelManager is prototype-scoped, so each get yields a new instance; this matters
        // because its init refuses a second call.
        val labelManager = labelManagerProvider.get()
        val diagnosticHelper = DiagnosticHelper(labelManager)

        log.trace { "Create: ${className} ${diagnosticHelper.describe(method)}" }

        // Create the prototype factories
        val variableManager = BoneVariableManager(diagnosticHelper).apply {
            // The qualified this is needed because inside apply the bare name would resolve to the
            // manager's own property.
            variableNameStrategy = this@BoneGraphFactory.variableNameStrategy
        }
        val constantManager = constantManagerProvider.get()
        val expressionFactory = expressionFactoryProvider.get()
        val statementFactory = BoneStatementFactory(labelManager, expressionFactory)

        // Init the label manager
        val methodContext = methodContextFactory.create(className, method)
        // Both managers are initialised from the same method context before any task is registered
        // or run.
        labelManager.init(methodContext)

        // Init the variable manager
        variableManager.init(methodContext)

        // The handler gets the same expression factory and constant manager instances as the
        // transform task below, so both work with shared instances.
        val invokeDynamicHandler = InvokeDynamicHandler(
            typeFactory,
            classNameFactory,
            expressionFactory,
            constantManager,
            methodNameFactory,
            methodDescriptorFactory,
            memberHandleFactory,
        )

        // Generate the graph
        val builderContext = BonesBuilderContext(instructions)
        val attributes = TaskAttributes().apply {
            set(builderContext)
        }
        // Each call gets its own single-thread executor, attributes and task list; tasks are
        // registered in the order transform, graph build, loop identification, metrics.
        val builder = TaskManager.Builder()
            .executor(Executors.newSingleThreadExecutor())
            .attributes(attributes)
            .task(InstructionsTransformTask(
                diagnosticHelper,
                typeFactory,
                typeCompatibilityResolver,
                variableManager,
                constantManager,
                memberHandleFactory,
                expressionFactory,
                statementFactory,
                invokeDynamicHandler,
            ))
            .task(BoneGraphBuilderTask(typesProvider))
            .task(IdentifyLoopsTask())
            .task(CaptureBasicGraphMetricsTask { attributes.require(MutableGraph::class) })

        // Optionally verify the graph
        if (verify) {
            builder.task(BoneGraphVerificationTask(className, method))
            log.trace { "Verification enabled" }
        }

        builder.build().run()

        val graph = attributes.require(MutableGraph::class)

        return Bones(graph)
    }
}
