// Stand-in for the rd platform's registry of protocol entities whose messages are pumped in a modality.
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

class PermittedModalityProtocolEntities {
  private val modalities = ConcurrentHashMap<Any, ModalityState>()

  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {
    modalities[entity] = modality
    lifetime.onTermination { modalities.remove(entity) }
  }

  companion object {
    private val instance = PermittedModalityProtocolEntities()

    fun getInstance(): PermittedModalityProtocolEntities = instance
  }
}
