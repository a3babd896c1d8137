// Stand-in for the generated protocol model of a port-forwarding suggestion.
package com.jetbrains.codeWithMe.model

class PortForwardingSuggestion(val hostPortNumber: Int)
