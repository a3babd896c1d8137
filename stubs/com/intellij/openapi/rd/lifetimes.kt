// Stand-in for the host's bridges between lifetimes, disposables and the UI thread.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A lifetime that ends when the disposable is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition().also { definition -> Disposer.register(this) { definition.terminate() } }

fun Lifetime.createNestedDisposable(): Disposable = Disposer.newDisposable().also { disposable -> onTermination { Disposer.dispose(disposable) } }
