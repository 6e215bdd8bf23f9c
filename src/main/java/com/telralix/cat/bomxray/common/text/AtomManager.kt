package com.telralix.cat.bomxray.common.text

import com.telralix.cat.bomxray.common.Interner
import mu.KotlinLogging
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap

/**
 * A manager of [Atom]s.
 */
@Component
class AtomManager : Iterable<Atom> {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Each Atom maps to itself, so lookups rely on Atom's equals and hashCode, and the stored
     * value is the canonical instance.
     */
    private val atoms = ConcurrentHashMap<Atom, Atom>()

    val size get() = atoms.size

    /**
     * Create (if necessary) and return an [Atom] given [String].
     */
    fun findOrCreate(value: String): Atom {
        return findOrCreate(Atom(value))
    }

    /**
     * Create (if necessary) and return an [Atom] given [String].
     */
    operator fun get(value: String): Atom {
        return findOrCreate(value)
    }

    /**
     * Return an interned [Atom] from given non-interned [Atom].
     */
    fun findOrCreate(value: Atom): Atom {
        // The first instance stored for a value wins; later equal Atoms get that same instance
        // back, so interned Atoms can be compared by identity.
        return atoms.computeIfAbsent(value) {
            value
        }
    }

    /**
     * Return an interned [Atom] from given non-interned [Atom].
     */
    operator fun get(value: Atom): Atom {
        return findOrCreate(value)
    }

    override fun iterator(): Iterator<Atom> {
        return atoms.values.iterator()
    }

    // Intern Lists of Atoms

    private val interned = Interner<List<Atom>>()

    /**
     * Return interned [List] from the given of [Atom].
     */
    fun intern(atoms: List<Atom>): List<Atom> {
        return interned.intern(atoms)
    }

    /**
     * Return interned [List] from given [String]s.
     */
    fun listOf(values: List<String>): List<Atom> {
        // Each string is interned as an Atom first, then the resulting list is interned too.
        return intern(values.map { get(it) })
    }
}
