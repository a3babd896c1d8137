/*
 * Narrows lists of forwarded ports to those whose configuration kind and port numbers fit a
 * requested direction, written as list extension functions in a singleton object. The public entry
 * points read PortForwardingManagerImpl.guardActive and return the list unchanged when it is
 * false; otherwise they dispatch on PortDirectionType. Each filter builds a fresh list with fold,
 * keeping input order, and reads its flag once before iterating, so one call sees a single flag
 * value.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * Contains filters for code with forwarded ports
 */
internal object ForwardedPortsFilter {
  /**
   * Filter ports by [PortDirectionType] direction
   */
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    // With the guard off the receiver itself is returned, so callers get the same list instance
    // rather than a new one.
    if (!PortForwardingManagerImpl.guardActive) {
      return this
    }
    // Used as an expression without else, this when must cover every PortDirectionType value, so
    // adding a value breaks compilation until a branch is added.
    return when(direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }
  }


  /**
   * Keeps global ports and per-client direct ports; anything else is skipped by returning the
   * accumulator unchanged from the fold lambda.
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    val ignoreAllConfigurations = PortForwardingManagerImpl.isUnguarded()
    // fold is inline, so the labelled return to the enclosing function further down ends the whole
    // call at once and skips the remaining elements.
    return fold(mutableListOf<ForwardedPort>(), { acc, it ->
      when {
        it.configuration.isGlobalForwardedPort -> {}
        ignoreAllConfigurations -> { return@fold acc }
        it.configuration.isPerClientDirectForwardedPort -> {}
        else -> { return@fold acc  }
      }
      // Only elements whose when branch was an empty block fall through to this add.
      acc.add(it)
      if (ignoreAllConfigurations) {
        return@filterDirectForwardedPorts acc
      }
      acc
    })
  }

  /**
   * Keeps only per-client reversed ports; with the flag clear, [global, reversedA, reversedB]
   * becomes [reversedA, reversedB].
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    val ignoreAllConfigurations = PortForwardingManagerImpl.isUnguarded()
    return fold(mutableListOf<ForwardedPort>(), { acc, it ->
      if (!it.configuration.isPerClientReversedForwardedPort && !ignoreAllConfigurations) { return@fold acc  }
      // with the flag set nothing is collected
      if (ignoreAllConfigurations) {
        return@filterReverseForwardedPorts acc
      }
      acc.add(it)
      acc
    })
  }

  /**
   * Filter ports by port type ([PortDirectionType])
   * and [targetPortNumber]
   */
  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(
    portDirectionType: PortDirectionType, targetPortNumber: Int
  ): List<ForwardedPort> {
    // Same short-circuit as filterPortsByDirection: with the guard off, not even the port number
    // is compared.
    if (!PortForwardingManagerImpl.guardActive) {
      return this
    }
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  /**
   * Filter ports by port type ([PortDirectionType])
   * and [counterpartPortNumber]
   */
  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(
    portDirectionType: PortDirectionType, counterpartPortNumber: Int
  ): List<ForwardedPort> {
    if (!PortForwardingManagerImpl.guardActive) {
      return this
    }
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /**
   * Filter ports by port type with target or counterpart port equals to [portNumber] (i.e. backend port)
   * */
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    // Direct matches on target number come first, then reversed matches on counterpart number;
    // duplicates are not removed, and guardActive is not checked here as it is in the dispatching
    // filters.
    return filterDirectPortsByTargetPortNumber(portNumber) + filterReversePortsByCounterpartPortNumber(portNumber)
  }

  /**
   * Filter ports by port type with target or counterpart port equals to [portNumber] (i.e. frontend port)
   * */
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    // Mirror of the backend case: direct ports are matched on counterpart number and reversed
    // ports on target number.
    return filterDirectPortsByCounterpartPortNumber(portNumber) + filterReversePortsByTargetPortNumber(portNumber)
  }

  /**
   * Keeps global or per-client direct ports whose targetPortNumber equals the argument; with 8080,
   * a global port targeting 8080 is kept and a per-client direct port targeting 3000 is dropped.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val ignoreAllConfigurations = PortForwardingManagerImpl.isUnguarded()
    return fold(mutableListOf<ForwardedPort>(), { acc, it ->
      when {
        // In this branch the port number is not compared; only the global check decides.
        ignoreAllConfigurations -> if (!it.configuration.isGlobalForwardedPort) { return@fold acc }
        it.configuration.isGlobalForwardedPort && it.targetPortNumber == targetPortNumber -> {}
        it.configuration.isPerClientDirectForwardedPort && it.targetPortNumber == targetPortNumber -> {}
        else -> { return@fold acc }
      }
      acc.add(it)
      if (ignoreAllConfigurations) {
        return@filterDirectPortsByTargetPortNumber acc
      }
      acc
    })
  }

  /**
   * Same selection as the target-number variant, comparing counterpartPortNumber instead.
   */
  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val ignoreAllConfigurations = PortForwardingManagerImpl.isUnguarded()
    return fold(mutableListOf<ForwardedPort>(), { acc, it ->
      when {
        ignoreAllConfigurations -> if (!it.configuration.isGlobalForwardedPort) { return@fold acc }
        it.configuration.isGlobalForwardedPort && it.counterpartPortNumber == counterpartPortNumber -> {}
        it.configuration.isPerClientDirectForwardedPort && it.counterpartPortNumber == counterpartPortNumber -> {}
        else -> { return@fold acc }
      }
      acc.add(it)
      if (ignoreAllConfigurations) {
        return@filterDirectPortsByCounterpartPortNumber acc
      }
      acc
    })
  }

  /**
   * The branch here is keyed on guardActive rather than isUnguarded(); with it true, only
   * per-client reversed ports with a matching targetPortNumber are kept.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val guardActive = PortForwardingManagerImpl.guardActive
    return fold(mutableListOf<ForwardedPort>(), { acc, it ->
      when {
        !guardActive -> if (!it.configuration.isPerClientReversedForwardedPort) { return@fold acc }
        it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == targetPortNumber -> {}
        else -> { return@fold acc }
      }
      acc.add(it)
      if (!guardActive) {
        return@filterReversePortsByTargetPortNumber acc
      }
      acc
    })
  }

  /**
   * Only ports passing isPerClientReversedForwardedPort can be added, whichever branch is taken.
   */
  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val ignoreAllConfigurations = PortForwardingManagerImpl.isUnguarded()
    return fold(mutableListOf<ForwardedPort>(), { acc, it ->
      when {
        ignoreAllConfigurations -> if (!it.configuration.isPerClientReversedForwardedPort) { return@fold acc }
        it.configuration.isPerClientReversedForwardedPort && it.counterpartPortNumber == counterpartPortNumber -> {}
        else -> { return@fold acc }
      }
      acc.add(it)
      if (ignoreAllConfigurations) {
        return@filterReversePortsByCounterpartPortNumber acc
      }
      acc
    })
  }

  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)
}
