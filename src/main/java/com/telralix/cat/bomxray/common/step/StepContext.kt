/*
 * Gives steps access to their shared attributes.
 */
package com.telralix.cat.bomxray.common.step

interface StepContext {
    val attributes: StepAttributes
}
