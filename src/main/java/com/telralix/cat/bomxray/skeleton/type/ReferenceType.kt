/*
 * Marker subtype of Type, extended by the class and array type interfaces.
 */
package com.telralix.cat.bomxray.skeleton.type

interface ReferenceType : Type
