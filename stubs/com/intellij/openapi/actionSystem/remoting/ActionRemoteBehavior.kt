// Stand-in for the host's remote behaviours of actions.
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior { FrontendOnly }

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?
}

interface ActionWithMergeId {
  val mergeId: String
}
