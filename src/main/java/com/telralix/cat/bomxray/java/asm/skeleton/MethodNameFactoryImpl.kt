/*
 * Wraps the raw name unchanged, so `<init>` stays `<init>`.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodName

class MethodNameFactoryImpl : MethodNameFactory {
    override fun create(name: String): MethodName = MethodName(name)
}
