/*
 * Marker for reference types that are classes; declares no members.
 */
package com.telralix.cat.bomxray.skeleton.type

interface ClassType : ReferenceType
