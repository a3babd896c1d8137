package com.jetbrains.rdserver.actions

/**
 * The client's state at an action update, named by [key]: it gives the data that actions ask for under that key's name.
 */
abstract class ActionTimestamp<M>(val key: ActionTimestampKey<*, M>, val model: M) {
  abstract fun getData(): Any?

  companion object {
    fun getFlowCounter(): Int = 0
  }
}

/** The name of the data a kind [T] of timestamp gives, with its model [M]. */
class ActionTimestampKey<T : ActionTimestamp<M>, M>(val name: String)
