// Stand-in for the host's disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.WeakHashMap

object Disposer {
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  fun newDisposable(): Disposable = Disposable { }

  fun register(parent: Disposable, child: Disposable) {
    // Registering under an already disposed parent goes unchecked here, while the real Disposer
    // rejects it.
    synchronized(this) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty().asReversed()
    }
    toDispose.forEach(::dispose)
    disposable.dispose()
  }
}
