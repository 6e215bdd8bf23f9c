package com.telralix.cat.bomxray.skeleton.type

/**
 * A language neutral type.
 */
interface Type
