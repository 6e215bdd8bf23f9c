package com.telralix.cat.bomxray.common

import com.google.common.io.Closer
import java.io.FilterInputStream
import java.io.InputStream

/**
 * A JAR entry stream that also closes the JAR file when closed.
 */
internal class JarEntryInputStream(input: InputStream, private val closer: Closer) : FilterInputStream(input) {
    /**
     * Skips super.close(); only what [closer] has registered gets closed.
     */
    override fun close() {
        closer.close()
    }
}
