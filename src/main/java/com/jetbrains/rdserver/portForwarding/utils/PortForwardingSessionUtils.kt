package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The port-forwarding suggestions the clients were given, by their ids.
 */
object PortForwardingSessionUtils {
  private val suggestions = ConcurrentHashMap<UUID, Suggestion>()

  fun getSessionsMap(): Map<UUID, Suggestion> = suggestions

  /** Keeps a suggestion given to a client under a new id. */
  fun addSuggestion(suggestion: PortForwardingSuggestion): UUID = UUID.randomUUID().also { suggestions[it] = SuggestionHolder(suggestion) }
}
