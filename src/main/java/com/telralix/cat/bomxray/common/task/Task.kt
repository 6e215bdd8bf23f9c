/*
 * A unit of work that is run with a TaskContext.
 */
package com.telralix.cat.bomxray.common.task

interface Task {
    fun run(context: TaskContext)
}
