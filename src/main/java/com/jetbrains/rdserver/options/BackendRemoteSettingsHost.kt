/*
 * Builds a remote settings session for one client app session and keeps it current, exposing each
 * settings page (Configurable) to the client as a transferred Swing component. bind runs a first
 * refresh on the EDT and then subscribes to plugin load and unload, which go through
 * requestRefresh so that bursts of events collapse into fewer refreshes. A refresh stores a
 * session from createNewSession when none exists or the client has set canBeDisposed; otherwise it
 * marks the live session plannedToDispose and waits for that flag. For each configurable model the
 * client opens, initConfigurableModel wires apply, reset, modification checks and content
 * components, and initializedConfigurables caches the built components until a session-wide apply
 * or cancel disposes them. Log texts and the window key come from the string tables and decoders
 * at the end of the file.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.withExplicitClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ReflectionSupport
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.reflect.InvocationTargetException
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Every subscription and coroutine started here is bounded by lifetime. A null project gives a key
 * with a null project id.
 */
internal class BackendRemoteSettingsHost(private val lifetime: Lifetime, private val project: Project?, val session: ClientAppSession) {
  /**
   * True while a refresh coroutine is queued but has not started yet, so several plugin events in
   * a row lead to one launched refresh.
   */
  private val isRefreshRequested = AtomicBoolean(false)

  /**
   * Identity keys keep one entry per configurable instance, even when configurables override
   * equals. The key set is also the list that disposeComponents calls disposeUIResources on.
   */
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent?>()

  /**
   * Slot in remoteSettingsSessions owned by this host; hosts built for the same project id resolve
   * to the same key.
   */
  val key = RemoteSettingsSessionKey(project?.rdProjectId)

  /**
   * Read through session.protocol on every access rather than stored in a field.
   */
  val model: RemoteSettingsModel
    get() = session.protocol.remoteSettingsModel

  /**
   * Returns the cached component, or with createIfNeeded builds one through ConfigurableCardPanel
   * and caches it. A stored null is treated like a missing entry by the elvis, so it is built
   * again on the next call that asks for creation.
   */
  fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    return initializedConfigurables.get(configurable)
           ?: if (createIfNeeded) ConfigurableCardPanel.createConfigurableComponent(configurable).also { initializedConfigurables[configurable] = it } else null
  }

  /**
   * Called by the session's apply and cancel handlers, so the next opening of a page builds new
   * components instead of reusing disposed ones.
   */
  private fun disposeComponents() {
    initializedConfigurables.keys.forEach {
      it.disposeUIResources()
    }
    initializedConfigurables.clear()
  }

  /**
   * The first refresh finishes on the EDT before the plugin listener is attached. The bus
   * connection is tied to a nested disposable of lifetime, so it closes when lifetime ends.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT) {
      refreshRemoteSettingsModel()
    }
    ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable()).subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
      override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
        requestRefresh()
      }

      override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
        requestRefresh()
      }
    })
  }

  /**
   * Only the caller that flips the flag from false to true launches. The coroutine clears the flag
   * before refreshing, so a request that arrives during a refresh schedules one more refresh
   * instead of being dropped.
   */
  fun requestRefresh() {
    if (!isRefreshRequested.compareAndSet(false, true)) return
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      isRefreshRequested.set(false)
      refreshRemoteSettingsModel()
    }
  }

  //executed from EDT
  private suspend fun refreshRemoteSettingsModel() {
    // Four outcomes follow: no session, so one is created; a disposable session, so it is
    // replaced; a live session not yet marked, so it is marked and watched; an already marked
    // session, so nothing is done.
    val session = model.remoteSettingsSessions[this.key]
    if (session == null) {
      LOG.trace(decryptString(1272507571, 1272487100, 135133828534669L.toInt()))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }
    // The client already allows disposal, so the stale session is replaced at once.
    if (session.canBeDisposed.value) {
      LOG.trace(decryptString(1272507572, -1272495334, 135133828534669L.toInt()))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }
    // The flag keeps repeated refreshes from adding one more canBeDisposed subscription each time
    // the same live session is found.
    if (!session.plannedToDispose.value) {
      LOG.trace(decryptString(1272507573, 1272482001, 135133828534669L.toInt()))
      session.plannedToDispose.set(true)
      // once the client allows it, the stale session gets replaced
      session.canBeDisposed.advise(lifetime) { canBeDisposed ->
        LOG.trace(decryptString(-851535140, 851511909, 6222556080117L.toInt()) + canBeDisposed)
        // requestRefresh runs this method again; it then finds canBeDisposed true and stores a new
        // session.
        if (canBeDisposed) {
          LOG.trace(decryptString(-851535139, 851510389, 6222556080117L.toInt()))
          requestRefresh()
        }
      }
    }
    else {
      // A subscription from an earlier refresh is already waiting on canBeDisposed.
      LOG.trace(decryptString(1272507574, 1272510879, 135133828534669L.toInt()))
    }
  }

  //executed from BG
  suspend fun createNewSession() = withContext(Dispatchers.Default) {
    // A client that is not the controller gets a session with no configurables and no groups, and
    // no apply or cancel handlers are wired.
    if (!session.isController) return@withContext RemoteSettingsSession(emptyList(), emptyList())

    // Supplies the configurable and group infos sent to the client and the id lookup used when the
    // client opens a model.
    val configurablesStorage = BackendConfigurablesStorage(project)

    val result = RemoteSettingsSession(configurablesStorage.configurablesInfos, configurablesStorage.groupInfos)

    // Holds every configurable the client opened a model for. Apply checks only these, and both
    // apply and cancel empty the set.
    val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()

    // One unnamed group over all stored configurables, so the Settings object below sees the full
    // list.
    val group = object : ConfigurableGroup {
      override fun getDisplayName(): String = ""
      override fun getConfigurables(): Array<Configurable> = configurablesStorage.configurables.toTypedArray()
    }
    val groups = listOf(group)
    // Settings object that configurables can read from the data context. isModified is true if any
    // opened configurable reports a change, select always rejects, and reset, apply, dispose and
    // createConfigurable throw through error.
    val mySettings = object : Settings(groups) {
      private val myCurrentConfigurable: Configurable? = null
      override fun createConfigurable(group: ConfigurableGroup): Configurable = error("createConfigurable from BackendRemoteSettings.createNewSession")
      override fun isModified(): Boolean = probablyChangedConfigurables.asSequence().map { it.isModified }.any { it }
      override fun getCurrentConfigurable() = myCurrentConfigurable
      override fun select(configurable: Configurable?): ActionCallback = ActionCallback.Rejected()
      override fun getText(): String = ""
      override fun getSelectedText(): String? = null
      override fun getPreselectedText(): String? = null
      override fun reset() = error("reset from BackendRemoteSettings.createNewSession")
      override fun apply() = error("apply from BackendRemoteSettings.createNewSession")
      override fun dispose() = error("dispose from BackendRemoteSettings.createNewSession")
      override fun getConfigurables(): Array<Configurable> = group.configurables
      override fun getAllConfigurables() = configurables
      override fun reloadModifiedStates() = Unit
    }
    // The provider on this panel answers Settings.KEY with mySettings and null for any other key.
    // The panel is passed as the data context of each transferred content component.
    val dataContextPanel = JPanel()
    // bracketIfAlive registers the provider only if lifetime is still alive and removes it when
    // lifetime ends.
    lifetime.bracketIfAlive({
      DataManager.registerDataProvider(dataContextPanel) {
        if (Settings.KEY.`is`(it)) mySettings else null
      }
    }, {
      DataManager.removeDataProvider(dataContextPanel)
    })

    // Applies the modified configurables, then clears the tracked set and the component cache, so
    // a later opening starts from new components.
    result.apply.advise(lifetime) {
      applyChangesIfNeed(probablyChangedConfigurables)
      probablyChangedConfigurables.clear()
      disposeComponents()
    }
    // Cancel does the same cleanup as apply but never calls apply on any configurable.
    result.cancel.advise(lifetime) {
      probablyChangedConfigurables.clear()
      disposeComponents()
    }

    // Lazy, so the spotlights manager is built only when the first content component is created.
    val spotlightsManager = lazy { BackendSpotlightsManager(project, listOf(group), result, lifetime, lifetime.coroutineScope) }

    // view runs once per configurable model the client adds, and lt ends when that entry is
    // removed. An unknown id gets an error label as content and is neither tracked nor wired.
    result.configurablesModels.view(lifetime) { lt, configurableId, configurableModel ->
      val configurable = configurablesStorage.getConfigurable(configurableId)
      if (configurable == null) {
        showConfigurableNotFoundError(configurableId, configurableModel, lt)
      }
      else {
        probablyChangedConfigurables.add(configurable)
      }
      if (configurable != null) {
        initConfigurableModel(configurableModel, configurable, lt, spotlightsManager, dataContextPanel)
      }
    }
    LOG.trace(SessionStrings.decrypt(-1956426697, -1956419212, 113552301811590L.toInt()))
    result
  }

  /**
   * Every handler is scoped to configurableModelLifetime. From apply, a ConfigurationException is
   * logged and shown in a dialog; any other exception is not caught here.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextPanel: JComponent,
  ) {
    // Built once, before any content model arrives, so each content model the client sets later
    // reuses this same component.
    val component = withExplicitClientId(ClientId.localId) { getComponent(configurable, createIfNeeded = true) }
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      withExplicitClientId(ClientId.localId) { configurable.reset() }
    }

    // The client sends a request and the answer comes back through the isModified property rather
    // than as a return value.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      configurableModel.isModified.set(withExplicitClientId(ClientId.localId) { configurable.isModified })
    }
    // Each non-null content model gets its own lifetime, which ends its transfer when the client
    // replaces or clears it.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { ltForOneContentModel, contentComponentModel ->
      createComponent(contentComponentModel, configurable, component, ltForOneContentModel, spotlightsManager.value, dataContextPanel)
    }

    // Only configurables that provide a top component get a top component controller.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { ltForTopComponentModel, topComponentModel ->
        createComponent(topComponentModel, topComponentProvider, ltForTopComponentModel)
      }
    }
  }

  /**
   * Logs the missing id and puts the message as a label into each content model the client sets
   * while lifetime lasts.
   */
  private fun showConfigurableNotFoundError(
    configurableId: String,
    configurableModel: ConfigurableModel,
    lifetime: Lifetime,
  ) {
    val msg = SplitBackendBundle.message(decryptString(1555851431, -1555846108, 130469777397138L.toInt()), configurableId)
    LOG.error(msg)

    // advise also sees null content models; the safe call skips them.
    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      contentComponentModel?.content?.set(BeControlConfigurableComponentContent(msg.label()))
    }
  }

  /**
   * A null component becomes empty content. Otherwise the spotlight painter is installed and the
   * component is transferred with the hidden data context panel.
   */
  private fun createComponent(
    contentHolder: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    if (configurableComponent == null) {
      contentHolder.content.set(EmptyConfigurableComponentContent())
      return
    }
    spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)
    val control = createDirectTransferComponent(lifetime, session, configurableComponent, dataContextComponent = dataContextPanel)
    // getWindowAncestor gives null outside a window and the cast gives null for windows that are
    // not dialogs, so only a hosting dialog gets the marker.
    val dialog = SwingUtilities.getWindowAncestor(configurableComponent) as? JDialog
    if (dialog != null) {
      dialog.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
    }
    contentHolder.content.set(BeControlConfigurableComponentContent(control))
  }

  /**
   * Each controller setter stores the value and mirrors it into the TopComponentControllerModel
   * held by holder, so changes made by the provider reach the client.
   */
  private fun createComponent(
    holder: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime,
  ) {
    val model = TopComponentControllerModel()
    holder.topComponentControllerModel.set(model)
    val componentController = object : Configurable.TopComponentController {
      override var componentVisible: Boolean = true
        set(value) {
          field = value
          model.componentVisible.set(value)
        }
      override var title: String = ""
        set(value) {
          field = value
          model.title.set(value)
        }

      // The extension is transferred under the same lifetime as the top component; setting null
      // clears the model's extension.
      override var extensionComponent: JComponent? = null
        set(value) {
          field = value
          withExplicitClientId(ClientId.localId) {
            model.extension.set(value?.let {
              createDirectTransferComponent(lifetime, session, it)
            })
          }
        }
    }
    // The controller model is already set on holder, so setter calls made inside
    // getCenterComponent already reach the client.
    val topComponent = topComponentProvider.getCenterComponent(componentController)
    holder.topComponent.set(createDirectTransferComponent(lifetime, session, topComponent))
  }

  /**
   * Works in two passes, first filtering by isModified and then applying the configurables that
   * remain, and reads the reflective value before, between and after the passes to time each one.
   */
  private fun applyChangesIfNeed(
    probablyChangedConfigurables: Set<UnnamedConfigurable>,
  ) {
    val seed = 71935856722217L
    // the clock is read through a reflective call
    val t0 = try {
      val args = ReflectionSupport.arguments()
      ReflectionSupport.method(-4565148830423720472L, seed).invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    var checkErrors = 0
    var applyErrors = 0
    // Any Throwable from isModified is counted and excludes that configurable, so one failing page
    // does not stop the check of the others.
    val modifiedConfigurables = probablyChangedConfigurables.filter {
      try {
        withExplicitClientId(ClientId.localId) {
          it.isModified
        }
      }
      catch (e : Throwable){
        checkErrors++
        LOG.error(e)
        false
      }
    }
    val t1 = try {
      val args = ReflectionSupport.arguments()
      ReflectionSupport.method(-4565148830423720472L, seed).invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // A ConfigurationException is shown to the user and not counted in applyErrors; any other
    // Throwable is logged and counted.
    modifiedConfigurables.forEach { configurable ->
      try {
        withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (e : Throwable){
        applyErrors++
        LOG.error(e)
      }
    }
    val t2 = try {
      val args = ReflectionSupport.arguments()
      ReflectionSupport.method(-4565148830423720472L, seed).invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Worked example: t0 = 10, t1 = 150 and t2 = 400 give checkTime 140 and applyTime 250, and
    // since 140 > 100 the warn branch runs.
    val checkTime = t1 - t0
    val applyTime = t2 - t1
    // A local function, so the message is only built in the branch that logs it.
    fun createMsg() = decryptString(-550494000 - 9394, -550494000 - 23557, seed.toInt()) + checkTime +
                      decryptString(-550494000 - 9393, 550494000 + 15972, seed.toInt()) + applyTime +
                      decryptString(-550494000 - 9400, -550494000 - 30057, seed.toInt()) + probablyChangedConfigurables.size +
                      decryptString(-550494000 - 9399, -550494000 - 26038, seed.toInt()) + modifiedConfigurables.size +
                      decryptString(-550494000 - 9398, 550494000 + 17180, seed.toInt()) + checkErrors +
                      decryptString(-550494000 - 9397, 550494000 + 27781, seed.toInt()) + applyErrors
    if (checkTime > 100 || applyTime > 1000) {
      LOG.warn(decryptString(-550494000 - 9420, -550494000 - 11041, seed.toInt()) + createMsg())
    }
    else {
      LOG.trace(createMsg())
    }
  }

  /**
   * The heading names the configurable when it is a Configurable. The project comes from
   * SettingsTreeView.prepareProject, otherwise from the first project session, and stays null if
   * there is neither.
   */
  private fun showOnApplyExceptionMessage(
    e: ConfigurationException,
    configurable: UnnamedConfigurable,
  ) {
    val htmlBuilder = HtmlBuilder()
    val project = if (configurable is Configurable) {
      htmlBuilder.append(SplitBackendBundle.message(decryptString(813158280 + 24581, 813158280 + 22442, 107422240215713L.toInt()), configurable.displayName)).br()
      SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      htmlBuilder.append(SplitBackendBundle.message(decryptString(813158280 + 24583, -813201267, 107422240215713L.toInt()))).br()
      null
    }
    htmlBuilder.append(e.messageHtml)
    // Wrapping the builder in an html chunk makes the dialog render the text as HTML.
    @Suppress("HardCodedStringLiteral") Messages.showMessageDialog(
      project ?: session.projectSessions.firstOrNull()?.project, htmlBuilder.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon()
    )
  }

  // string table used while creating a new session
  private object SessionStrings {
    /**
     * Filled once when the object is first used; decrypt caches each decoded entry in
     * DECODED_STRINGS.
     */
    private val STRINGS: Array<String?> = arrayOfNulls<String>(2).also {
      unpackStrings("", 29, 30, intArrayOf(10, 15, 79, 46, 115, 2, 96), it, 0)
    }

    private val DECODED_STRINGS = arrayOfNulls<String>(2)

    private val STRING_KEYS = intArrayOf(
      111, 174, 241, 43, 59, 73, 38, 148, 146, 92, 13, 219, 107, 134, 250, 2,
      64, 150, 66, 89, 254, 84, 201, 57, 137, 240, 248, 52, 56, 243, 205, 8,
      229, 217, 97, 39, 208, 12, 244, 90, 5, 121, 223, 54, 112, 154, 245, 25,
      100, 181, 165, 188, 50, 238, 61, 120, 198, 204, 234, 239, 101, 222, 17, 196,
      95, 252, 68, 31, 182, 132, 65, 117, 184, 177, 202, 77, 115, 133, 99, 44,
      16, 232, 114, 30, 249, 124, 118, 141, 230, 130, 10, 21, 127, 158, 167, 140,
      173, 233, 7, 47, 96, 161, 156, 145, 41, 159, 224, 123, 81, 80, 255, 206,
      70, 168, 11, 19, 194, 142, 4, 23, 72, 37, 1, 34, 144, 75, 94, 128,
      69, 172, 20, 88, 60, 48, 215, 231, 200, 35, 119, 104, 106, 166, 113, 160,
      210, 153, 186, 91, 116, 189, 71, 190, 62, 253, 235, 125, 26, 147, 33, 216,
      110, 85, 162, 51, 180, 185, 27, 0, 78, 225, 46, 221, 157, 193, 22, 36,
      129, 211, 171, 151, 197, 6, 220, 79, 28, 178, 209, 55, 169, 98, 93, 187,
      170, 102, 74, 3, 87, 136, 192, 214, 175, 9, 218, 103, 164, 203, 135, 40,
      251, 228, 149, 199, 14, 18, 213, 226, 24, 105, 32, 108, 155, 179, 82, 247,
      237, 131, 195, 53, 183, 227, 176, 42, 49, 246, 152, 207, 63, 29, 58, 86,
      122, 138, 67, 191, 45, 212, 139, 83, 76, 242, 236, 15, 126, 163, 109, 143,
    )

    /**
     * The table index is the low 16 bits of i xor i2 xor a constant, and the seed is i1 xor i2.
     */
    fun decrypt(i: Int, i1: Int, i2: Int): String =
      decodeString(STRINGS, DECODED_STRINGS, STRING_KEYS, (i xor i2 xor 0xffffabb1.toInt()) and 0xffff, i1 xor i2)
  }

  companion object {
    /**
     * The second call starts at the count returned by the first, so both runs fill one array
     * without a gap.
     */
    private val STRINGS: Array<String?> = arrayOfNulls<String>(30).also {
      val count = unpackStrings("", 8, 13, intArrayOf(17, 49, 110, 124, 14, 121, 108), it, 0)
      unpackStrings("", 11, 20, intArrayOf(17, 49, 110, 124, 14, 121, 108), it, count)
    }

    private val DECODED_STRINGS = arrayOfNulls<String>(30)

    private val STRING_KEYS = intArrayOf(
      83, 121, 163, 43, 57, 177, 208, 20, 93, 64, 252, 108, 63, 233, 232, 183,
      237, 188, 190, 55, 196, 165, 88, 246, 37, 173, 235, 124, 76, 181, 138, 128,
      159, 14, 198, 221, 111, 46, 185, 34, 144, 230, 125, 118, 238, 149, 65, 119,
      16, 245, 240, 204, 92, 167, 132, 86, 25, 152, 134, 166, 104, 79, 91, 209,
      175, 95, 222, 224, 220, 0, 205, 253, 36, 54, 11, 247, 96, 157, 62, 164,
      142, 38, 47, 27, 105, 218, 248, 32, 115, 72, 66, 126, 52, 60, 109, 24,
      58, 255, 148, 110, 129, 176, 211, 143, 90, 243, 12, 170, 241, 191, 112, 139,
      98, 212, 78, 67, 155, 123, 103, 101, 203, 33, 160, 217, 15, 214, 6, 26,
      187, 81, 189, 71, 202, 133, 249, 146, 147, 178, 234, 19, 140, 8, 44, 80,
      136, 192, 250, 53, 151, 48, 227, 99, 172, 171, 113, 7, 18, 97, 51, 9,
      75, 122, 197, 69, 153, 236, 31, 35, 184, 180, 156, 207, 131, 39, 206, 3,
      102, 116, 10, 169, 229, 179, 107, 200, 4, 120, 59, 77, 40, 135, 23, 213,
      85, 215, 50, 1, 251, 216, 22, 70, 5, 194, 84, 45, 174, 223, 231, 226,
      145, 49, 141, 106, 195, 228, 89, 201, 29, 137, 130, 94, 114, 56, 17, 73,
      239, 186, 87, 42, 41, 242, 2, 161, 127, 193, 162, 13, 28, 154, 61, 74,
      199, 254, 150, 168, 158, 30, 182, 210, 219, 100, 82, 21, 244, 117, 225, 68,
    )

    private val LOG = logger<BackendRemoteSettingsHost>()

    /**
     * Set on a dialog's root pane by createComponent when that dialog hosts a transferred content
     * component.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decryptString(-76859280, 76861420, 136004357522774L.toInt()))

    /**
     * Same scheme as SessionStrings.decrypt, with its own constant and tables.
     */
    private fun decryptString(i: Int, i1: Int, i2: Int): String =
      decodeString(STRINGS, DECODED_STRINGS, STRING_KEYS, (i xor i2 xor 0x3d3d) and 0xffff, i1 xor i2)
  }
}

// splits a packed string table into length-prefixed entries and unmasks each of them
private fun unpackStrings(packed: String, firstLength: Int, key: Int, mask: IntArray, target: Array<String?>, start: Int): Int {
  // The first entry's length is firstLength. After that, each entry's length is read from the char
  // that follows the previous entry, and offset++ steps past that length char. The return value is
  // the next free index in target.
  var count = start
  var length = firstLength
  var offset = -1
  while (true) {
    offset++
    val chars = packed.substring(offset, offset + length).toCharArray()
    var j = 0
    do {
      // Each char is xored with key xor mask[j % 7], so the mask repeats every seven chars.
      chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
      j++
    } while (j < chars.size)
    target[count++] = String(chars).intern()
    offset += length
    if (offset >= packed.length) return count
    length = packed[offset].code
  }
}

// decodes one table entry on first use and caches the result
private fun decodeString(encoded: Array<String?>, decoded: Array<String?>, keys: IntArray, index: Int, seed: Int): String {
  // A cached entry returns without decoding. The entry's first char picks base from keys, and two
  // running keys start from the low and high seed bytes minus base, brought back into 0..255. For
  // example, a low byte of 10 with a base of 40 gives -30 + 256 = 226.
  decoded[index]?.let { return it }
  val chars = encoded[index]!!.toCharArray()
  val base = keys[chars[0].code and 0xff]
  var even = (seed and 0xff) - base
  if (even < 0) even += 256
  var odd = ((seed and 0xffff) ushr 8) - base
  if (odd < 0) odd += 256
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor even).toChar()
      // ((even ushr 3) or (even shl 5)) and 0xff rotates 8 bits right by three: 9 (00001001)
      // becomes 33 (00100001). The result is then xored with the decoded char, so each key depends
      // on the chars decoded before it.
      even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
    }
    else {
      chars[j] = (chars[j].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
    }
  }
  // Interned and cached, so later calls with the same index return this instance without decoding
  // again.
  val result = String(chars).intern()
  decoded[index] = result
  return result
}
