/*
 * Implements a backend tool window for one client project session. It reads position, stripe
 * title, visibility, split mode and close permission from the BeToolWindow model. Show, hide,
 * activate and remove go to the project's BackendServerToolWindowManager under the session's
 * client id. Factory setup in init and content creation in createContentIfNeeded each run at most
 * once, and both are skipped while BackendToolWindowHost.flags() returns null. getContentManager
 * creates content lazily on first access. Anchor, type, auto-hide and content UI type setters have
 * empty bodies, so their getters always return fixed values.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.launch

@Suppress("UNUSED_PARAMETER", "UnstableApiUsage")
class BackendToolWindow(private val _id: String, val session: ClientProjectSession, private val _model: BeToolWindow, private val toolWindowFactory: ToolWindowFactory?, private val lifetime: Lifetime) : ToolWindowEx {
  /**
   * Parent disposable of the window. isDisposed reads it, the content manager is registered under
   * it, and the coroutine started in init is cancelled when it is disposed.
   */
  private val _disposable = Disposer.newDisposable()
  private val _contentManager = BackendContentManager(this)
  private val _decorator = BackendToolwindowHeaderDecorator(this)
  /**
   * Starts true and changes only through setAvailable, and only while flags() is non-null.
   */
  private var _available = true
  private var _icon: Icon? = null
  private var _iconModel: IconModel? = null
  /**
   * Set only after the flags() check passes, so a call made while flags() is null leaves init free
   * to run its setup later.
   */
  private var _initialized = false
  private var _contentCreated = false
  /**
   * Filled by setTabActions and handed out by getWestActionGroup.
   */
  private val westActionGroup = DefaultActionGroup()
  private var additionalGearActions: ActionGroup? = null

  /**
   * Stays null until setTitleActions is called.
   */
  internal var titleActions: List<AnAction>? = null

  init {
    Disposer.register(_disposable, _contentManager)
    // component reads _contentManager, which works only because that property is declared above
    // this block and Kotlin runs initializers in declaration order.
    _decorator.add(component)
  }

  /**
   * Looked up on every access and cast, so it throws ClassCastException if the project's manager
   * is of another type.
   */
  private val toolWindowManager: BackendServerToolWindowManager
    get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

  internal fun init() {
    if (BackendToolWindowHost.flags() == null)
      return

    if (_initialized)
      return

    _initialized = true

    // shouldBeAvailable, init and manage run under the session's client id. manage runs in a
    // coroutine on the lifetime's scope with that client id as context, and it stops when the
    // window is disposed.
    toolWindowFactory?.let {
      ClientId.withClientId(session.clientId) {
        setAvailable(it.shouldBeAvailable(project))
        it.init(this)
        lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
          it.manage(this@BackendToolWindow, toolWindowManager)
        }.cancelOnDispose(disposable)
      }
    }
  }

  internal fun createContentIfNeeded() {
    BackendToolWindowHost.flags() ?: return

    if (_contentCreated)
      return

    // The flag is set before the factory runs. If createToolWindowContent calls getContentManager
    // on this window, that nested call returns at once instead of building content twice.
    _contentCreated = true

    toolWindowFactory?.let {
      ClientId.withClientId(session.clientId) {
        it.createToolWindowContent(project, this)
      }
    }
  }

  override fun getId(): String = _id
  override fun getDisposable(): Disposable = _disposable
  override fun getProject(): Project = session.project
  override fun isDisposed(): Boolean = Disposer.isDisposed(_disposable)
  override fun getComponent(): JComponent = _contentManager.component
  /**
   * Any access can trigger content creation, including those from getEmptyText and getTitle.
   */
  override fun getContentManager(): ContentManager {
    createContentIfNeeded()
    return _contentManager
  }

  /**
   * Always returns DONE, so callers never wait.
   */
  override fun getReady(requestor: Any): ActionCallback = ActionCallback.DONE
  override fun getContentManagerIfCreated(): ContentManager? {
    // While flags() is null, the manager is returned even though content was never created.
    if (BackendToolWindowHost.flags() != null)
      return if (_contentCreated) _contentManager else null

    return _contentManager
  }

  override fun getDecorator(): InternalDecorator = _decorator
  override fun getDecoration(): ToolWindowEx.ToolWindowDecoration = ToolWindowEx.ToolWindowDecoration(_icon, additionalGearActions)

  override fun getEmptyText(): StatusText? {
    val component = contentManager.component
    // The cast throws if the content manager's component does not implement
    // ComponentWithEmptyText.
    return (component as ComponentWithEmptyText).emptyText
  }

  override fun canCloseContents(): Boolean = _model.canCloseContents

  override fun isSplitMode(): Boolean = _model.sideTool
  override fun setSplitMode(split: Boolean, runnable: Runnable?) {}

  override fun isVisible(): Boolean {
    // An unset state counts as Hidden, so the window is visible only once the model holds another
    // state.
    return _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
  }

  override fun isActive(): Boolean {
    // With flags() null, active just means visible. Otherwise the window must be visible and the
    // manager must report it active.
    BackendToolWindowHost.flags() ?: return isVisible
    if (!isVisible)
      return false

    return ClientId.withClientId(session.clientId) {
      toolWindowManager.isActiveToolWindow(id)
    }
  }

  override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.activateToolWindow(id, runnable, autoFocusContents)
    }
  }

  override fun show(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) { toolWindowManager.showToolWindow(id) }
    // The runnable is queued right after the show request. It is not tied to the window actually
    // appearing.
    callLater(runnable)
  }

  override fun hide(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) { toolWindowManager.hideToolWindow(id, false) }
    callLater(runnable)
  }

  override fun remove() {
    ClientId.withClientId(session.clientId) { toolWindowManager.unregisterToolWindow(id) }
  }

  override fun getAnchor(): ToolWindowAnchor = _model.position.toIdeaAnchor()
  override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {}

  override fun isAutoHide(): Boolean = false
  override fun setAutoHide(value: Boolean) {}

  override fun getType(): ToolWindowType = ToolWindowType.DOCKED
  override fun setType(type: ToolWindowType, runnable: Runnable?) {}

  override fun getInternalType(): ToolWindowType = ToolWindowType.DOCKED

  override fun getIcon(): Icon? = _icon
  override fun setIcon(icon: Icon) {
    // While flags() is non-null, setting the same icon keeps the cached model, and a new icon is
    // stored. While flags() is null, the icon is not stored and only the cached model is cleared.
    if (BackendToolWindowHost.flags() != null) {
      if (icon == _icon)
        return

      _icon = icon
    }
    _iconModel = null
  }

  // Converted from the icon on first use and reset whenever the icon changes
  val iconModel: IconModel?
    get() {
      // While flags() is null, no conversion happens, and after setIcon this returns null.
      BackendToolWindowHost.flags() ?: return _iconModel

      if (_iconModel != null)
        return _iconModel

      if (_icon != null)
        _iconModel = _icon?.toModel()

      return _iconModel
    }

  override fun getTitle(): String? {
    BackendToolWindowHost.flags() ?: return null

    // Returns the selected content's display name, or null if nothing is selected. Reading it may
    // create the content first.
    val selectedContent = contentManager.selectedContent ?: return null
    return selectedContent.displayName
  }

  override fun setTitle(title: String?) {}

  override fun getStripeTitle(): String = _model.title.text.value

  /**
   * The supplier reads stripeTitle each time it is called, so it follows changes to the model's
   * title.
   */
  override fun getStripeTitleProvider(): Supplier<String> = Supplier { stripeTitle }

  override fun setStripeTitle(title: String) {}
  override fun setStripeTitleProvider(title: Supplier<String>) {}

  override fun isAvailable(): Boolean = _available
  override fun setAvailable(value: Boolean) = setAvailable(value, null)

  override fun setAvailable(value: Boolean, runnable: Runnable?) {
    // Availability changes only when flags() is non-null and the value differs. Turning it off
    // also hides the window through the manager.
    if (BackendToolWindowHost.flags() != null && _available != value) {
      _available = value

      if (!value)
        ClientId.withClientId(session.clientId) { toolWindowManager.hideToolWindow(id, false) }
    }

    // The runnable is queued even when availability did not change.
    callLater(runnable)
  }

  override fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?) {}
  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {}
  override fun getContentUiType(): ToolWindowContentUiType = ToolWindowContentUiType.TABBED

  override fun installWatcher(contentManager: ContentManager) {
    ContentManagerWatcher.watchContentManager(this, contentManager)
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    _contentManager.addContentManagerListener(listener)
  }

  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {}
  override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {}

  override fun isShowStripeButton(): Boolean {
    BackendToolWindowHost.flags() ?: return true

    // Uses the host tool window's stripe-button setting when the manager has one, and true
    // otherwise.
    val toolWindow = toolWindowManager.getHostToolWindow(id)
    if (toolWindow != null)
      return toolWindow.isShowStripeButton

    return true
  }

  override fun setShowStripeButton(value: Boolean) {}

  override fun showContentPopup(inputEvent: InputEvent) {}

  override fun setTitleActions(actions: List<AnAction>) {
    titleActions = actions
  }

  override fun stretchWidth(value: Int) {}
  override fun stretchHeight(value: Int) {}
  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
    this.additionalGearActions = additionalGearActions
  }

  override fun setTabActions(vararg actions: AnAction?) {
    // Replaces the group's contents rather than appending, so each call fully defines the tab
    // actions.
    westActionGroup.removeAll()
    westActionGroup.addAll(*actions)
  }

  override fun setTabDoubleClickActions(actions: List<AnAction>) {}

  private fun callLater(runnable: Runnable?) {
    // A null runnable is ignored. Any other runnable runs later through the application's
    // invokeLater, not synchronously.
    if (runnable != null) {
      ApplicationManager.getApplication().invokeLater(runnable)
    }
  }

  internal fun getWestActionGroup(): DefaultActionGroup = westActionGroup
}
