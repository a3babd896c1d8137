// Stand-in for the host connection layer's transport kinds.
package com.intellij.platform.split.connection

enum class TransportType { TCP }
