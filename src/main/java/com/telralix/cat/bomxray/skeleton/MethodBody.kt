package com.telralix.cat.bomxray.skeleton

/**
 * The body of a method, e.g. its bones.
 */
interface MethodBody
