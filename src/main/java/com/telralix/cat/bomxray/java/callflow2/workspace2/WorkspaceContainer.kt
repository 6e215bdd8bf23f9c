package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.container.Container

/**
 * A scanned [Container]; [classCount] counts the entries the inspector accepted.
 */
class WorkspaceContainer(val container: Container, val entryCount: Int, val classCount: Int) {
    val byteSize: Long = (container as? Container.HasByteSize)?.byteSize ?: 0L
}
