package com.telralix.cat.bomxray.common.io

import java.io.PrintWriter
import java.io.StringWriter

/**
 * A [PrintWriter] into memory; [toString] gives the text printed so far.
 */
class PrintBuffer : PrintWriter(StringWriter()) {
    override fun toString(): String {
        flush()
        return out.toString()
    }
}
