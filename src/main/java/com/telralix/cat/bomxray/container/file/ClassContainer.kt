/*
 * Presents one Java class as a container that holds exactly one entry: the iterator hands out a
 * single ClassContainerEntry for that class, then reports that it is exhausted.
 */
package com.telralix.cat.bomxray.container.file

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.ContainerEntry
import kotlin.reflect.KClass

/**
 * A [Container] with a single [ContainerEntry] for a [Class].
 *
 */
class ClassContainer(
    val klass: Class<*>,
) : Container {

    constructor(klass: KClass<*>) : this(klass.java)

    /**
     * The id uses the class's canonical name, which Java gives as null for anonymous and local
     * classes.
     */
    override val id: String = "$ID_PREFIX:${klass.canonicalName}"

    override val size: Int = 1

    /**
     * Each call builds a fresh iterator with its own done flag, so the container can be walked
     * again; a second next() on the same iterator throws NoSuchElementException.
     */
    override fun iterator(): Iterator<ContainerEntry> = object : Iterator<ContainerEntry> {
        private var done = false

        override fun hasNext(): Boolean = !done

        override fun next(): ContainerEntry {
            if (done) {
                throw NoSuchElementException()
            }

            done = true

            return ClassContainerEntry(
                container = this@ClassContainer,
                klass = klass
            )
        }
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add(klass.canonicalName)
        .build()

    companion object {
        const val ID_PREFIX = "class"
    }
}
