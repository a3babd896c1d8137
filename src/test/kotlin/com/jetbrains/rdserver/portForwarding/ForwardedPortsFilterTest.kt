/*
 * Checks the ForwardedPortsFilter extensions on a fixed list of five ports. It covers filtering by
 * direction and by target or counterpart port number within a direction. It also covers picking
 * the ports forwarded for the backend or for the frontend. As the expectations show, each port is
 * built from its configuration, then its target port, then its counterpart port.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ForwardedPortsFilterTest {
  private val global = ForwardedPort(PortConfiguration.GlobalForwarded, 8080, 80)
  private val direct = ForwardedPort(PortConfiguration.PerClientDirect, 3000, 8080)
  private val reversedTarget = ForwardedPort(PortConfiguration.PerClientReversed, 8080, 9000)
  private val reversedCounterpart = ForwardedPort(PortConfiguration.PerClientReversed, 5000, 8080)
  /**
   * Exposed belongs to neither direction, so every filter below leaves it out, although both of
   * its ports are 8080.
   */
  private val exposed = ForwardedPort(PortConfiguration.Exposed, 8080, 8080)
  private val ports = listOf(global, direct, reversedTarget, reversedCounterpart, exposed)

  @Test
  fun `ports are filtered by direction`() = with(ForwardedPortsFilter) {
    // GlobalForwarded and PerClientDirect count as direct, and PerClientReversed counts as
    // reversed.
    assertEquals(listOf(global, direct), ports.filterPortsByDirection(PortDirectionType.DIRECT))
    assertEquals(listOf(reversedTarget, reversedCounterpart), ports.filterPortsByDirection(PortDirectionType.REVERSED))
  }

  @Test
  fun `ports are filtered by target or counterpart port of a direction`() = with(ForwardedPortsFilter) {
    // Target means the second constructor argument: among direct ports only global has target
    // 8080, while direct has 8080 as its counterpart.
    assertEquals(listOf(global), ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, 8080))
    assertEquals(listOf(reversedTarget), ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, 8080))
    assertEquals(listOf(direct), ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, 8080))
    assertEquals(listOf(reversedCounterpart), ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, 8080))
  }

  @Test
  fun `backend and frontend ports`() = with(ForwardedPortsFilter) {
    // For 8080, the backend ports are the direct port with target 8080 and the reversed port with
    // counterpart 8080. The frontend ports are the opposite pairing.
    assertEquals(listOf(global, reversedCounterpart), ports.filterBackendForwardedPorts(8080))
    assertEquals(listOf(direct, reversedTarget), ports.filterFrontendForwardedPorts(8080))
  }
}
