package com.jetbrains.rdserver.session

import com.jetbrains.rd.ide.model.Solution

/** Marks the backend's solution loaded for the client. */
internal fun initBackendSolution(solution: Solution) {
  solution.isLoaded.set(true)
}
