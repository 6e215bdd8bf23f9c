/*
 * Registers the body factory of every method that has one with the cache, then replaces that
 * method's body with a supplier that reads from the cache. Methods without a body are skipped and
 * not counted. It reads the entries from the WorkspaceBuilderContext in the task attributes, so
 * those entries must be filled before this runs, or nothing is registered.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import mu.KotlinLogging
import java.util.function.Supplier

internal class MethodBodyCacheTask(private val cache: MethodBodyCache) : Task
{
    companion object
    {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext)
    {
        log.info { "Register methods with cache" }

        val ctx = context.attributes.require(WorkspaceBuilderContext::class)

        var methodCount = 0

        for (entry in ctx.entries.values)
        {
            val klass = entry.klass

            for (method in klass.methods)
            {
                val body = method.body
                if (body != null)
                {
                    // From here on, the original factory is reachable only through the cache.
                    method.body = registerMethod(method, body)

                    methodCount++
                }
            }
        }

        log.info { "Registered $methodCount methods with cache" }
    }

    private fun registerMethod(method: SkeletonMethod, factory: Supplier<MethodBody>): Supplier<MethodBody>
    {
        cache.register(method, factory)
        // The supplier captures the method rather than the body, so every read goes through the
        // cache, which decides when to build.
        return Supplier { cache.get(method) }
    }
}
