// Stand-in for the host's hidden method lookup: it resolves nothing.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodResolver {
  fun resolveMethod(methodId: Long, key: Long): Method = throw NoSuchMethodException("hidden method $methodId")

  fun invocationArgs(): Array<Any?> = emptyArray()
}
