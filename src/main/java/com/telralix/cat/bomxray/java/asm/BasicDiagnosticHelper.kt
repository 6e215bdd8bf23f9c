package com.telralix.cat.bomxray.java.asm

/**
 * A [DiagnosticHelper] which names labels by their own `toString`.
 */
object BasicDiagnosticHelper : DiagnosticHelper(LabelResolver { it.toString() })
