// Jobs of the session, connection, port-forwarding, daemon, lux-services and SSH agent folders.
package example

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.l.y.v.H
import com.intellij.platform.split.connection.wire.ConnectedEvent
import com.intellij.platform.split.connection.wire.ConnectionWire
import com.intellij.platform.split.connection.wire.DisconnectedEvent
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.ConfirmationDecision
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostServiceRemoveItems
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.session.AppSessionInitLambda
import com.jetbrains.rdserver.session.ClientSessionStarter
import com.jetbrains.rdserver.session.ConnectionConnector
import com.jetbrains.rdserver.session.DefaultProjectSessionListener
import com.jetbrains.rdserver.session.SessionDescriptor
import com.jetbrains.rdserver.session.TracedConnectLambda
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwarder
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/** wires <accept|decline|guest-limit|password> <wire>[:trusted]... : the user's answer, then the wires of one guest. */
fun wires(args: List<String>) {
  // getValue throws NoSuchElementException for any first word outside these four, so the job stops
  // before any wire is built. For example, "password" picks PASSWORD_REQUIRED.
  val decision = mapOf("accept" to ConfirmationDecision.ACCEPTED, "decline" to ConfirmationDecision.DECLINED,
                       "guest-limit" to ConfirmationDecision.GUEST_LIMIT_REACHED, "password" to ConfirmationDecision.PASSWORD_REQUIRED).getValue(args[0])
  // Every question gets the same fixed decision, and each one prints the wire id and session name,
  // so the output shows each time the connector is consulted.
  val connector = ConnectionConnector { session, wire -> println("host user asked about ${wire.id} of ${session.displayName}: $decision"); decision }
  val session = SessionDescriptor("guest", "Guest")
  val handler = connector.handlerFor(session)
  // The id is the text before the first ':', and only an argument ending in ":trusted" gets
  // H(true). So "w1:trusted" gives id "w1", trusted, while "w2:other" gives id "w2", untrusted.
  val wires = args.drop(1).map { ConnectionWire(it.substringBefore(':'), ConnectionWire.Result(H(it.endsWith(":trusted")))) }
  val results = wires.map { handler.connect(it, session) }
  wires.zip(results).forEach { (wire, result) -> println("${wire.id}: ${result.get()}") }
  // Two separate passes are made: all wires reach ConnectedEvent before any of them gets
  // DisconnectedEvent.
  wires.forEach { it.state.set(ConnectedEvent) }
  wires.forEach { it.state.set(DisconnectedEvent) }
  // The === check prints true only when the connector returns the very same handler object for
  // this session once every wire has been disconnected.
  println("handler kept after the wires dropped: ${connector.handlerFor(session) === handler}")
}

/** port-filters <port> <global|direct|reversed|exposed>:<target>:<counterpart>... */
fun portFilters(args: List<String>) {
  // A port that is not a number throws NumberFormatException before any spec is parsed.
  val port = args[0].toInt()
  val kinds = mapOf("global" to PortConfiguration.GlobalForwarded, "direct" to PortConfiguration.PerClientDirect,
                    "reversed" to PortConfiguration.PerClientReversed, "exposed" to PortConfiguration.Exposed)
  // Each spec is destructured from its ':' parts, so a spec with fewer than three parts throws
  // IndexOutOfBoundsException and extra parts are ignored. For example, "direct:8080:9090" becomes
  // ForwardedPort(PerClientDirect, 8080, 9090).
  val ports = args.drop(1).map { it.split(':').let { (kind, target, counterpart) -> ForwardedPort(kinds.getValue(kind), target.toInt(), counterpart.toInt()) } }
  // The with block brings the filter object's list extensions into scope for the calls below.
  with(ForwardedPortsFilter) {
    // Three lines are printed per direction, in the enum's declaration order: all ports of that
    // direction, then those matched on target, then those matched on counterpart.
    for (direction in PortDirectionType.values()) {
      println("$direction: ${ports.filterPortsByDirection(direction)}")
      println("$direction target $port: ${ports.filterForwardedPortsByTargetPortNumber(direction, port)}")
      println("$direction counterpart $port: ${ports.filterForwardedPortsByCounterpartPortNumber(direction, port)}")
    }
    // The backend and frontend filters take only the port number, so they are printed once rather
    // than once per direction.
    println("backend $port: ${ports.filterBackendForwardedPorts(port)}")
    println("frontend $port: ${ports.filterFrontendForwardedPorts(port)}")
  }
}

/** port-validate <port> */
fun portValidate(args: List<String>) = stops { println(ForwardedPortValidator.validatePortInRange(args[0].toInt())) }

/** process-info <pid> */
fun processInfo(args: List<String>) {
  // A pid that is not a number throws NumberFormatException here.
  val info = ProcessInfoUtil.forCurrentOs.get(args[0].toLong())
  // Missing is recognised by identity with the shared sentinel object only, not by comparing its
  // fields.
  println(if (info === ProcessInfoUtil.missingProcessInfo) "missing process" else "pid ${info.pid}, parent ${info.parentPid}, executable ${info.executable}, command line '${info.commandLine}'")
}

/** highlighter-diff <old> <new>, each a comma-separated list of start-end:KEY[+KEY] */
fun highlighterDiff(args: List<String>) {
  // Empty items are dropped, so an empty argument or a trailing comma adds nothing. An item
  // without ':' throws on destructuring. A range without '-' uses the whole text for both ends,
  // because substringBefore and substringAfter return the input when the delimiter is absent:
  // "7:K" gives start 7, end 7, key K.
  fun parse(list: String) = list.split(',').filter { it.isNotEmpty() }.map { item ->
    val (range, keys) = item.split(':')
    RangeHighlighter(range.substringBefore('-').toInt(), range.substringAfter('-').toInt()).also { highlighter ->
      highlighter.textAttributesKeys = keys.split('+').map { TextAttributesKey.createTextAttributesKey(it) }.toTypedArray()
    }
  }
  // The !! throws if a listed highlighter has no keys set.
  fun show(list: List<RangeHighlighter>) = list.joinToString { "$it:" + it.textAttributesKeys!!.joinToString("+") }
  // A missing second argument counts as an empty new list, and the returned pair is split into the
  // old-only and new-only lists.
  val (onlyOld, onlyNew) = calculateDiff(RangeHighlighterIterator(parse(args[0])), RangeHighlighterIterator(parse(args.getOrElse(1) { "" })))
  println("old only: ${show(onlyOld)}")
  println("new only: ${show(onlyNew)}")
}

private object PrintingListener : RemoteClientSessionListener {
  override fun beforeAppSessionInitialized(lifetime: LifetimeDefinition, session: RemoteAppSessionImpl) = println("before app session of ${session.clientId.value}")
  override fun beforeProjectSessionInitialized(lifetime: LifetimeDefinition, session: RemoteProjectSessionImpl) = println("before project session of ${session.project.name}")
  override fun afterSessionAttached(lifetime: Lifetime, session: RemoteProjectSessionImpl) = println("session attached to ${session.project.name}")
  override fun afterServicesInitialized(lifetime: Lifetime, session: RemoteProjectSessionImpl, solution: Solution) = println("services ready for ${solution.name}")
}

/** session-events <default project name> */
fun sessionEvents(args: List<String>) {
  // Registered under the extension point before the app session initialisation runs on the next
  // line.
  RemoteClientSessionListener.EP_NAME.registerExtension(PrintingListener)
  // runBlocking supplies the coroutine scope passed to invoke and returns only after that
  // coroutine and its children complete.
  runBlocking { AppSessionInitLambda(PrintingListener, Host.lifetime, Host.appSession).invoke(this) }
  // The project name defaults to "default" when no argument is given.
  DefaultProjectSessionListener(Host.appSession, Host.lifetime).defaultProjectImplCreated(Project(args.getOrElse(0) { "default" }))
}

/** session-start <solution name> */
fun sessionStart(args: List<String>) = stops {
  // The solution name defaults to "demo", and the starter shares Host's sessions and lifetime with
  // every other job.
  val starter = ClientSessionStarter(Host.appSession, PerClientProtocolExtListenerManager(), Host.projectSession, Solution(args.getOrElse(0) { "demo" }),
                                     PrintingListener, Host.lifetime)
  runBlocking { starter.start(this) }
}

/** traced-connect <connection name> [trusted] */
fun tracedConnect(args: List<String>) = stops {
  // This connector accepts every wire without consulting anyone.
  val connector = ConnectionConnector { _, _ -> ConfirmationDecision.ACCEPTED }
  // The connection is treated as trusted only when the second argument is exactly "trusted"; the
  // name defaults to "guest".
  runBlocking { TracedConnectLambda(Host.lifetime, TransportType.TCP, args.getOrElse(0) { "guest" }, connector, false, H(args.getOrNull(1) == "trusted")).invoke() }
}

/** ssh-agent [key to reuse] */
fun sshAgent(args: List<String>) = stops {
  // A stub agent: it reports no identities and answers every sign request with
  // FailureSignRequestResult.
  val agent = object : SshAgentConnection {
    override fun requestIdentities(arg: RequestIdentitiesArg) = emptyList<Pair<ByteArray, ByteArray>>()
    override fun sign(arg: SignRequestArg) = FailureSignRequestResult
  }
  // The key to reuse is null when no argument is given.
  runBlocking { SshAgentForwarder(Host.lifetime, agent, args.getOrNull(0)).start() }
}

/** lux-remove <ids of the first connection> <ids of the second> <ids to remove>, ids comma-separated */
fun luxRemove(args: List<String>) {
  // Empty entries are skipped, so "" gives no ids and "1,,2" gives [1, 2]; a non-number throws
  // NumberFormatException.
  fun ids(list: String) = list.split(',').filter { it.isNotEmpty() }.map { it.toInt() }
  // At most two connections are made, each caching "item N" under id N. With fewer than three
  // arguments, args[2] on the next line throws after the connections already exist.
  val connections = args.take(2).map { list -> LuxHostConnection(Host.lifetime).also { connection -> ids(list).forEach { connection.cache[it] = "item $it" } } }
  // The remover receives only the ids, never the connections, so the printout below is what shows
  // which caches changed.
  runBlocking { LuxHostServiceRemoveItems(ids(args[2])).invoke() }
  // Keys are sorted so the output does not depend on the cache's iteration order, and connections
  // are numbered from 1.
  connections.forEachIndexed { index, connection -> println("connection ${index + 1}: ${connection.cache.keys.sorted()}") }
}
