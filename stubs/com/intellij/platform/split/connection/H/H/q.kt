// Stand-in for the host connection layer's (obfuscated) timeout settings type.
package com.intellij.platform.split.connection.H.H

interface q
