package com.telralix.cat.bomxray.java.type

class JavaTypesFactory {
    companion object {
        /**
         * The handler type of a catch-all (`finally`) block.
         */
        val THROWABLE_TYPE = JavaClassType("java/lang/Throwable")
    }

    fun create(): JavaTypes = JavaTypes()
}
