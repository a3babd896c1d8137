// Stand-in for the rd framework's calls and tasks: a call's handler answers each request with a task.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

class RdTask<T> {
  private val result = CompletableFuture<T>()

  fun set(value: T) {
    result.complete(value)
  }

  suspend fun await(): T = result.await()

  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }
  }
}

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  /** The answering side: sets the handler of requests. */
  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  /** The asking side: sends a request. */
  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> = handler!!(lifetime, request)
}
