// Stand-in for the host's virtual file.
package com.intellij.openapi.vfs

class VirtualFile(val path: String)
