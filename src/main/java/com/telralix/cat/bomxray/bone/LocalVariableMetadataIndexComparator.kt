/*
 * Orders local-variable table entries by ascending slot index.
 */
package com.telralix.cat.bomxray.bone

class LocalVariableMetadataIndexComparator :
    Comparator<LocalVariableMetadata> by compareBy(LocalVariableMetadata::index)
