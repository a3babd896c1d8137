// Stand-in for the host connection layer's (obfuscated) connection settings: whether the peer is trusted.
package com.intellij.platform.split.connection.l.y.v

class H(val isTrusted: Boolean)
