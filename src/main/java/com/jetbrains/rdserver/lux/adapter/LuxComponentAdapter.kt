package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.LxControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.lux.local.AcceptBehavior
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Transfers a component to a client through lux: the component is put in a host window (never shown on the host), each
 * paint of the window is a draw operation collected until the next flush, which sends the painted frame as [control]'s
 * frame (a flush follows each first paint after a flush; the flush-aware alarm watches for flushes that stall). Parts that a [LuxBackendLocalBinder] accepts are bound as local controls in their place.
 */
class LuxComponentAdapter(
  private val lifetime: Lifetime,
  val session: ClientAppSession?,
  private val component: JComponent,
  dataContextComponent: JComponent? = null,
) {
  val disposable: Disposable = lifetime.createNestedDisposable()

  val control = LxControl()

  private val flushAlarm = LuxFlushAwareAlarm(this)

  private val drawOperations = AtomicInteger()

  @Volatile
  private var capturing = false

  private var bound = false

  private val content = object : JPanel(BorderLayout()) {
    override fun paint(g: Graphics) {
      super.paint(g)
      if (!capturing && drawOperations.incrementAndGet() == 1) SwingUtilities.invokeLater(::flush)
    }
  }

  val window: Window = JDialog().apply {
    content.add(component)
    contentPane = content
    size = component.preferredSize
    validate()
  }

  init {
    dataContextComponent?.let { UIUtil.setFosterParent(content, it) }
    lifetime.onTermination { window.dispose() }
  }

  /** Binds the parts of the component that a local binder accepts. */
  fun bind() {
    bind(component)
    bound = true
  }

  private fun bind(part: JComponent) {
    for (binder in LuxBackendLocalBinder.EP_NAME.extensionList) {
      if (binder.accept(part, this) != AcceptBehavior.ACCEPT_SKIP_SUBTREE) continue
      binder.bind(lifetime, part, this)?.let { binding ->
        control.localControls[binding.control] = SwingUtilities.convertRectangle(binding.hostComponent.parent, binding.hostComponent.bounds, content)
      }
      return
    }
    part.components.forEach { if (it is JComponent) bind(it) }
  }

  fun isBound(): Boolean = bound && lifetime.isAlive

  fun drawOperationsCollected(): Int = drawOperations.get()

  /** Paints the window's content and sends it as the client's frame. */
  fun flush() {
    drawOperations.set(0)
    val image = BufferedImage(maxOf(content.width, 1), maxOf(content.height, 1), BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    capturing = true
    try {
      content.paint(graphics)
    }
    finally {
      capturing = false
      graphics.dispose()
    }
    control.frame.set(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    flushAlarm.notifyFlush()
  }
}
