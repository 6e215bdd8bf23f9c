package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.container.Container
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

/**
 * Tracks a container's entries as the workspace builder's state does, and counts them.
 */
class ContainerState(container: Container) : com.telralix.cat.bomxray.workspace.builder.ContainerState(container) {
    val entryCount: AtomicInt = atomic(0)

    val classCount: AtomicInt = atomic(0)
}
