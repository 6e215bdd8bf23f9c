package com.telralix.cat.bomxray.common

import com.google.common.collect.Interners

/**
 * Thread-safe canonicalisation of equal values, held weakly.
 */
class Interner<T : Any> {
    private val delegate = Interners.newWeakInterner<T>()

    fun intern(value: T): T = delegate.intern(value)
}
