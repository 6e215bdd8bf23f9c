package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.GenericSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.SkeletonMethod

class JavaMethod : SkeletonMethod() {
    /**
     * Class and array types the method creates.
     */
    var instantiatedTypes: Set<JavaType> = emptySet()

    /**
     * One entry per call site, in bytecode order.
     */
    var invokedMethods: List<MethodInvoke> = emptyList()

    var accessedFields: Set<FieldSignature> = emptySet()

    var genericSignature: GenericSignature? = null
}
