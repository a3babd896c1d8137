// Stand-in for the host's suspending service getter.
package com.intellij.openapi.components

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)!!
