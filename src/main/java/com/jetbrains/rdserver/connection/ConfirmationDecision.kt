/*
 * Lists the four decisions a confirmation can end in.
 */
package com.jetbrains.rdserver.connection

enum class ConfirmationDecision { ACCEPTED, DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
