// Stand-in for the host's non-blocking read actions: computed on an executor, finished on the UI thread unless expired.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.Executor

class NonBlockingReadAction<T> internal constructor(private val computation: Callable<T>) {
  private var expired: () -> Boolean = { false }
  private var finish: ((T) -> Unit)? = null

  /** No documents wait for committing here. */
  fun withDocumentsCommitted(project: Project): NonBlockingReadAction<T> = this

  /** No indexing here: always smart. */
  fun inSmartMode(project: Project): NonBlockingReadAction<T> = this

  fun expireWith(disposable: Disposable): NonBlockingReadAction<T> = expireWhen { Disposer.isDisposed(disposable) }

  fun expireWhen(condition: () -> Boolean): NonBlockingReadAction<T> = also {
    val previous = expired
    expired = { previous() || condition() }
  }

  /**
   * This stub ignores the modality, which the platform uses to choose when the consumer runs.
   */
  fun finishOnUiThread(modality: ModalityState, consumer: (T) -> Unit): NonBlockingReadAction<T> = also { finish = consumer }

  /**
   * Returns nothing here; the platform returns a cancellable promise.
   */
  fun submit(executor: Executor) {
    executor.execute {
      if (expired()) return@execute
      val result = computation.call()
      finish?.let { EventQueue.invokeLater { if (!expired()) it(result) } }
    }
  }
}

object ReadAction {
  fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)

  fun nonBlocking(task: Runnable): NonBlockingReadAction<Unit> = NonBlockingReadAction { task.run() }
}
