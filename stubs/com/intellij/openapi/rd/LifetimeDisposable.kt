// Stand-in for the host's bridge from lifetimes to disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable {
  val disposable = object : Disposable {
    override fun dispose() {}
  }
  onTermination { disposable.dispose() }
  return disposable
}
