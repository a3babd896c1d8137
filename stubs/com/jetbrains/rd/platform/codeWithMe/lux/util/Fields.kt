// Stand-in for the rd platform's lux reflection helper.
package com.jetbrains.rd.platform.codeWithMe.lux.util

/** Sets the named field, declared by the object's class or a superclass, to the value. */
fun Any.setField(name: String, value: Any?) {
  val field = generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }
  field.isAccessible = true
  field.set(this, value)
}
