// Stand-in for the rd framework's protocol: holds the models (extensions) shared with one client.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface IProtocol {
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol : IProtocol {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = clazz.java.cast(extensions.computeIfAbsent(clazz) { create() })
}
