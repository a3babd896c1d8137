// Stand-in for the rd platform's forwarded ports: a port's kind, its target and its counterpart.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

sealed interface PortConfiguration {
  object GlobalForwarded : PortConfiguration
  object PerClientDirect : PortConfiguration
  object PerClientReversed : PortConfiguration
  object Exposed : PortConfiguration
}

class ForwardedPort(val configuration: PortConfiguration, val targetPortNumber: Int, val counterpartPortNumber: Int) {
  override fun toString(): String = "${configuration::class.simpleName}:$targetPortNumber:$counterpartPortNumber"
}

enum class PortDirectionType { DIRECT, REVERSED }

val PortConfiguration.isGlobalForwardedPort: Boolean get() = this is PortConfiguration.GlobalForwarded
val PortConfiguration.isPerClientDirectForwardedPort: Boolean get() = this is PortConfiguration.PerClientDirect
val PortConfiguration.isPerClientReversedForwardedPort: Boolean get() = this is PortConfiguration.PerClientReversed
val PortConfiguration.isExposedPort: Boolean get() = this is PortConfiguration.Exposed
@JvmName("isGlobalForwardedPortCall") fun PortConfiguration.isGlobalForwardedPort(): Boolean = isGlobalForwardedPort
@JvmName("isPerClientDirectForwardedPortCall") fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = isPerClientDirectForwardedPort
@JvmName("isPerClientReversedForwardedPortCall") fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort
@JvmName("isExposedPortCall") fun PortConfiguration.isExposedPort(): Boolean = isExposedPort

sealed class PortForwardingResult {
  class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : PortForwardingResult()
  class PortAlreadyForwarded(val portNumber: Int) : PortForwardingResult()
  class CyclicForwardingError(val portNumber: Int) : PortForwardingResult()
}
