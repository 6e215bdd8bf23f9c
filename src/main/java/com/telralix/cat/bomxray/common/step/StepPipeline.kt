package com.telralix.cat.bomxray.common.step

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import mu.KotlinLogging

/**
 * Provides a coroutine-based pipeline for running steps.
 *
 * @param attributes Attributes shared across all steps in the pipeline. Each step can get and set values using this value.
 */
class StepPipeline(
    val attributes: StepAttributes,
    private var dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    /**
     * Sets the concurrency limit for coroutine-based processing.
     * If set to a value other than -1, it updates the coroutine dispatcher to limit
     * the number of parallel operations. A limit of -1 represents no restriction.
     *
     * @param value The maximum number of concurrent operations allowed.
     *              Must be greater than zero or -1 for no limit.
     * @throws IllegalArgumentException if the provided value is less than or equal to zero
     *                                  and is not equal to -1.
     */
    var concurrencyLimit: Int = -1
        set(value) {
            // Only positive values or -1 are accepted. Zero is rejected.
            require(value > 0 || value == -1)
            field = value
        }

    var timeout: Duration = Duration.INFINITE

    private val steps: MutableList<Step> = mutableListOf()

    fun add(step: Step) {
        steps.add(step)
    }

    fun execute() = runBlocking {
        // The limit is applied when execute runs. A later execute wraps the already limited
        // dispatcher, which keeps the same cap.
        if (concurrencyLimit != -1) {
            dispatcher = dispatcher.limitedParallelism(concurrencyLimit)
            log.debug { "Concurrency limit: $concurrencyLimit" }
        }

        // Steps run one after another in the order they were added, and runBlocking holds the
        // caller's thread until all finish.
        for (step in steps) {
            // Each step gets a new context, but all contexts share this pipeline's attributes.
            val context = StepPipelineContext(this@StepPipeline)

            // The timeout applies to each step separately. On expiry, the cancellation exception
            // ends execute and later steps do not run.
            withTimeout(timeout) {
                withContext(dispatcher) {
                    step.execute(context)
                }
            }
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
