// Stand-in for the host connection layer's (obfuscated) timeout value type.
package com.intellij.platform.split.connection.H.H

interface v
