// Stand-in for the host's modality state and UI-thread dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor() {
  class Element(val state: ModalityState) : AbstractCoroutineContextElement(Element) {
    companion object : CoroutineContext.Key<Element>
  }

  companion object {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY

    /**
     * The single shared state here; the platform's current state reflects the modal dialogs that
     * are open.
     */
    fun current(): ModalityState = ANY

    fun defaultModalityState(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext.Element = ModalityState.Element(this)

private val edtDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineContext get() = edtDispatcher
