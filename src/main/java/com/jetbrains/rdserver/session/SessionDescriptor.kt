/*
 * A session's id and display name, equal when both match.
 */
package com.jetbrains.rdserver.session

data class SessionDescriptor(val id: String, val displayName: String)
