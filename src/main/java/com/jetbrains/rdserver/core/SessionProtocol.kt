package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol

/** The protocol to the session's client: one per session, created on first use. */
val ClientAppSession.protocol: IProtocol get() = getService(Protocol::class.java)!!
