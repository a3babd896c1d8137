/*
 * Checks how toBeModel turns Swing components into Be control models. Each test builds a component
 * and converts it through convert, which pairs the shared session with a conversion context in
 * TrackOptions, then compares properties of the resulting model. JUnit's default per-method
 * lifecycle gives each test a fresh lifetime and session, and the lifetime is terminated after
 * each test.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ColorModel
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.ide.model.uiautomation.RichTextPart
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Frame
import java.awt.Insets
import java.awt.Window
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.AbstractBorder
import javax.swing.border.EmptyBorder
import javax.swing.plaf.ColorUIResource
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sun.reflect.ReflectionFactory

class ComponentConverterUtilTest {
  private val lifetime = LifetimeDefinition()
  private val session = RemoteAppSessionImpl(ClientId("c1"), lifetime)

  @AfterEach
  fun terminate() = lifetime.terminate()

  private fun Component.convert(context: BeConversionContext = BeConversionContext.DEFAULT): BeControl =
    toBeModel(TrackOptions(session, conversionContext = context), lifetime)

  /**
   * configure runs before conversion, so properties such as foreground or displayedMnemonicIndex
   * are already set; the cast fails if a JLabel does not become a BeRichText.
   */
  private fun label(text: String, configure: JLabel.() -> Unit = {}) = JLabel(text).apply(configure).convert() as BeRichText

  @Test
  fun `a panel becomes a grid of its label and text field, with its titled border and sizes`() {
    val panel = JPanel().apply {
      // Insets are top, left, bottom, right, while BeMargin reads left, top, right, bottom, so
      // Insets(10, 0, 4, 0) is expected as BeMargin(0, 10, 0, 4).
      border = IdeaTitledBorder("Person", 8, Insets(10, 0, 4, 0))
      preferredSize = Dimension(240, 90)
      add(JLabel("&Name:").apply { name = "label" })
      add(JTextField("Ada"))
    }
    // POPUP is one of the two contexts that keep size constraints, so BeSize(240, 90) survives the
    // conversion.
    val grid = panel.convert(BeConversionContext.POPUP) as BeGrid
    assertEquals(BeTitledBorder("Person", 8, BeMargin(0, 10, 0, 4)), grid.border.value)
    assertEquals(BeSize(240, 90), grid.preferredSize.value)
    // Destructuring relies on the items keeping the order of add: the label first, then the text
    // field.
    val (name, field) = grid.items
    assertEquals("label", name.controlId.value)
    // The ampersand is gone, and the foreground is null because the label's default one is a
    // look-and-feel colour, which is dropped.
    assertEquals(listOf(RichTextPart("Name:", null)), (name as BeRichText).text.value.parts)
    assertEquals("Ada", (field as BeTextBox).text.value)
  }

  @Test
  fun `the default properties come from the component`() {
    val model = JTextField().apply {
      isVisible = false
      isEnabled = false
      isFocusable = false
      toolTipText = "tip"
    }.convert()
    // A hidden component maps to ControlVisibility.Hidden; comparing lists checks all four
    // properties in one assertion.
    assertEquals(listOf(ControlVisibility.Hidden, false, false, "tip"),
                 listOf(model.visible.value, model.enabled.value, model.focusable.value, model.tooltip.value))
    val shown = JTextField().convert()
    assertEquals(listOf(ControlVisibility.Visible, true, true, null),
                 listOf(shown.visible.value, shown.enabled.value, shown.focusable.value, shown.tooltip.value))
  }

  @Test
  fun `insets, scaled insets and a titled border become margins or a titled border`() {
    fun JComponent.converted(): BeControl = apply { isOpaque = false }.convert()
    val jbInsetsBorder = object : AbstractBorder() {
      override fun getBorderInsets(c: Component) = JBInsets(1, 2, 3, 4)
    }
    // EmptyBorder takes top, left, bottom, right, so (1, 2, 3, 4) becomes BeMargin(2, 1, 4, 3);
    // the JBInsets border with the same numbers must give the same margin.
    assertEquals(BeMargin(2, 1, 4, 3), JPanel().apply { border = EmptyBorder(1, 2, 3, 4) }.converted().margin.value)
    assertEquals(BeMargin(2, 1, 4, 3), JPanel().apply { border = jbInsetsBorder }.converted().margin.value)
    // All-zero insets give no margin at all, not a margin of zeros.
    assertNull(JPanel().apply { border = EmptyBorder(0, 0, 0, 0) }.converted().margin.value)
    val titled = JPanel().apply { border = IdeaTitledBorder("Title", 5, Insets(1, 2, 3, 4)) }.converted()
    assertEquals(BeTitledBorder("Title", 5, BeMargin(2, 1, 4, 3)), titled.border.value)
    // A titled border carries its insets inside BeTitledBorder, so no separate margin is set.
    assertNull(titled.margin.value)
  }

  @Test
  fun `size constraints are kept only in the popup and tree-grid contexts`() {
    val sizes = BeConversionContext.entries.associateWith { context ->
      val model = JPanel().apply {
        preferredSize = Dimension(30, 20)
        maximumSize = Dimension(60, 40)
        minimumSize = Dimension(10, 5)
      }.convert(context)
      listOf(model.preferredSize.value, model.maxSize.value, model.minSize.value)
    }
    val kept = listOf(BeSize(30, 20), BeSize(60, 40), BeSize(10, 5))
    // Built over the same entries, the expected map checks every context at once: POPUP and
    // TREE_GRID keep all three sizes, and any other context gives three nulls.
    assertEquals(BeConversionContext.entries.associateWith { if (it == BeConversionContext.POPUP || it == BeConversionContext.TREE_GRID) kept else listOf(null, null, null) },
                 sizes)
  }

  @Test
  fun `the mnemonic is taken from the text unless its index is given, and not from a text with the skip prefix`() {
    val notGiven = label("&Open")
    // With no index given, the ampersand is removed and the index points at the letter after it:
    // &Open gives Open and 0.
    assertEquals("Open" to 0, notGiven.text.value.parts.single().text to notGiven.shortcutIndex.value)
    // A set displayedMnemonicIndex wins: the text keeps its ampersand, and index 1 is used as
    // given.
    val given = label("Save & Exit") { displayedMnemonicIndex = 1 }
    assertEquals("Save & Exit" to 1, given.text.value.parts.single().text to given.shortcutIndex.value)
    // A text starting with <html> is kept whole, ampersand included, and the index is -1.
    val skipped = label("<html>&Open</html>")
    assertEquals("<html>&Open</html>" to -1, skipped.text.value.parts.single().text to skipped.shortcutIndex.value)
  }

  @Test
  fun `a foreground of the look and feel is dropped and a custom one kept`() {
    // ColorUIResource marks a look-and-feel colour, which is dropped; a plain Color.RED is kept as
    // red 255, green 0, blue 0, alpha 255.
    assertNull(label("a") { foreground = ColorUIResource(Color.RED) }.text.value.parts.single().foreground)
    assertEquals(ColorModel(255, 0, 0, 255), label("a") { foreground = Color.RED }.text.value.parts.single().foreground)
  }

  /**
   * windowOf skips the constructor, so modality comes from this override, not from state the
   * Dialog constructor would set.
   */
  class ModalDialog : Dialog(null as Frame?) {
    override fun isModal() = true
  }

  class OwnedWindow : Window(null as Frame?) {
    /**
     * Holds the owner returned by getOwner, since no constructor that would record an owner is
     * run.
     */
    var ownerWindow: Window? = null

    override fun getOwner(): Window? = ownerWindow
  }

  /** Windows cannot be created headless: these are made without running the window's constructors. */
  private fun <T : Window> windowOf(type: Class<T>): T =
    type.cast(ReflectionFactory.getReflectionFactory().newConstructorForSerialization(type, Any::class.java.getDeclaredConstructor()).newInstance())

  @Test
  fun `a window whose owner is modal is a modal context, where the client's click clicks the button directly`() {
    val window = windowOf(OwnedWindow::class.java).apply { ownerWindow = windowOf(ModalDialog::class.java) }
    var clicks = 0
    // The button is never added to the window; overriding getParent places it there for any code
    // that walks up the parent chain.
    val button = object : JButton("OK") {
      override fun getParent(): Container = window
    }
    button.addActionListener { clicks++ }
    (button.convert() as BeButton).click.fire()
    // The listener has already run when fire returns, so the click reaches the button
    // synchronously rather than through a queue.
    assertTrue(clicks == 1)
  }
}
