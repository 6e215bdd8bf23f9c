package com.telralix.cat.bomxray.common.step

internal class StepPipelineExecuteContextClosure1x1(private val pipeline: StepPipeline) : StepContext {
    override val attributes get() = pipeline.attributes
}
