// Stand-in for the generated protocol model of the backend's solution.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class Solution(val name: String) {
  val isLoaded = Property(false)
}
