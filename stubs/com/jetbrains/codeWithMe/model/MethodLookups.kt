// Stand-in for the hidden method lookups of the protocol library: plain, they resolve nothing.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectiveCalls {
  fun arguments(vararg args: Any?): Array<Any?> = arrayOf(*args)

  fun lookupMethod(id: Long, key: Long): Method = throw NoSuchMethodException("hidden method $id")
}

object ReflectionSupport {
  fun arguments(vararg args: Any?): Array<Any?> = arrayOf(*args)

  fun method(id: Long, key: Long): Method = throw NoSuchMethodException("hidden method $id")
}

object MethodLookup {
  fun arguments(vararg args: Any?): Array<Any?> = arrayOf(*args)

  fun method(id: Long, key: Long): Method = throw NoSuchMethodException("hidden method $id")
}
