/*
 * Builds the instruction graph for a single method by running a fixed chain of tasks over one
 * shared attribute bag, which starts out holding only a fresh InstructionsBuilderContext. The
 * tasks are registered in order: bytecode analysis, graph building, cleanup, local-variable
 * linking, def-use analysis and metrics. The finished graph is read back out of the attributes
 * once run returns.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import java.util.concurrent.Executors
import mu.KotlinLogging
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

@Component
class InstructionsFactory(
  private val typeFactory: JavaTypeFactory,
  private val methodContextFactory: MethodContextFactory
) {
  companion object {
    private val log = KotlinLogging.logger { }
  }

  /**
   * When true, a verification task is appended after all the other tasks for every later create
   * call.
   */
  var verify = false

  fun create(className: String, method: MethodNode): Instructions {
    val context = InstructionsBuilderContext()
    val attributes = TaskAttributes()
    attributes.set(context)
    TaskManager.Builder()
      .executor(Executors.newSingleThreadExecutor())
      .attributes(attributes)
      .task(InstructionAnalyzerTask(typeFactory, methodContextFactory, className, method))
      .task(InstructionGraphBuilderTask())
      .task(TagDisconnectedTask())
      .task(PruneSpuriousMergesTask())
      .task(ConnectLocalVariableMetadataTask())
      .task(DefUseAnalysisTask())
      .task(CaptureBasicGraphMetricsTask { _ -> attributes.require<MutableGraph<NodeEntity, EdgeEntity>>() })
      .apply {
        if (verify) {
          task(InstructionGraphVerificationTask(className, method))
          log.debug { "Verification enabled" }
        }
      }
      .build().run()
    return Instructions(attributes.require<MutableGraph<NodeEntity, EdgeEntity>>())
  }

  /**
   * ASM class names are internal names, which matches the SkeletonClass overload below.
   */
  fun create(klass: ClassNode, method: MethodNode) = create(klass.name, method)

  fun create(klass: SkeletonClass, method: MethodNode) = create(klass.name.internalName, method)
}
