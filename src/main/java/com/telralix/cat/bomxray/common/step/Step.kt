/*
 * A unit of work that may suspend, run with a step context.
 */
package com.telralix.cat.bomxray.common.step

interface Step {
    suspend fun execute(context: StepContext)
}
