package com.telralix.cat.bomxray.common.thread

object InterruptHelper {
    /**
     * Throws [InterruptedException] if the current thread was interrupted.
     */
    fun maybeInterrupt() {
        if (Thread.interrupted()) throw InterruptedException()
    }
}
