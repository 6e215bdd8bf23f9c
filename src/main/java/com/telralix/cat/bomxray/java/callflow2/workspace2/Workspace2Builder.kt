/*
 * Collects containers, and build then runs a step pipeline that scans them and resolves the class
 * hierarchy. The steps share a fresh Workspace2BuilderContext through the StepAttributes, and
 * build returns the workspace made from that context.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.step.StepAttributes
import com.telralix.cat.bomxray.common.step.StepPipeline
import com.telralix.cat.bomxray.container.Container
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import javax.inject.Inject
import javax.inject.Provider
import kotlin.time.Duration

/**
 * Prototype scope gives each injection point its own builder, so the accumulated container list is
 * not shared between them.
 */
@Component
@Scope("prototype")
class Workspace2Builder(
    @Inject private val scanContainersStepProvider: Provider<ScanContainersStep>,
    @Inject private val resolveHierarchyStepProvider: Provider<ResolveHierarchyStep>
) {
    private val containers = mutableListOf<Container>()

    var concurrencyLimit: Int? = null
    var timeout: Duration? = null

    fun container(container: Container) = apply {
        containers.add(container)
    }

    fun containers(containers: List<Container>) = apply {
        this.containers += containers
    }

    fun build(): Workspace2 {
        val builderContext = Workspace2BuilderContext()
        val attributes = StepAttributes().apply {
            set(builderContext)
        }

        val pipeline = StepPipeline(attributes).apply {
            // Each build takes new step instances from the providers; the scan step is handed this
            // builder's container list.
            add(scanContainersStepProvider.get().also {
                it.containers = this@Workspace2Builder.containers
            })

            add(resolveHierarchyStepProvider.get())
        }

        // When these are left null, the pipeline's own settings are not touched.
        concurrencyLimit?.let {
            pipeline.concurrencyLimit = it
            log.info { "Concurrency-limit: $it" }
        }

        timeout?.let {
            pipeline.timeout = it
            log.info { "Timeout $it" }
        }

        pipeline.execute()

        return builderContext.makeWorkspace()
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
