/*
 * Marker subtype of Type for primitives; declares no members.
 */
package com.telralix.cat.bomxray.skeleton.type

interface PrimitiveType : Type
