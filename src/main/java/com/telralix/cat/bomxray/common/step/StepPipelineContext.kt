/*
 * Gives steps the pipeline's attributes, read anew on each access.
 */
package com.telralix.cat.bomxray.common.step

internal class StepPipelineContext(private val pipeline: StepPipeline) : StepContext {
    override val attributes get() = pipeline.attributes
}
