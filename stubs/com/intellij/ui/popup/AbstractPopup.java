// Stand-in for the host's popup implementation: keeps its listeners, content, size and state; shows no window.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;

public class AbstractPopup implements JBPopup {
  private final List<JBPopupListener> listeners = new ArrayList<>();
  private final JComponent content = new JPanel();
  private Dimension size;
  private boolean visible;
  private boolean disposed;
  private boolean ok;

  public static Window getCurrentWindow(Project project) { return null; }

  public void addListener(JBPopupListener listener) { listeners.add(listener); }

  public void removeListener(JBPopupListener listener) { listeners.remove(listener); }

  public void setAdText(String s, int alignment) { }

  public CaptionPanel getTitle() { return new CaptionPanel(); }

  public void setCaption(String title) { }

  public boolean isModalContext() { return false; }

  public void setFinalRunnable(Runnable finalRunnable) { }

  public void setRequestFocus(boolean requestFocus) { }

  public void setMinimumSize(Dimension size) { }

  public void setSpeedSearchAlwaysShown() { }

  public void setSpeedSearchEmptyText(String text) { }

  public boolean isVisible() { return visible; }

  public boolean isPersistent() { return false; }

  public void showInCenterOf(Component component) { show(component); }

  public void showUnderneathOf(Component component) { show(component); }

  public void showUnderneathOf(Component component, boolean useAlignment) { show(component); }

  public void show(RelativePoint point) { show(point.getComponent()); }

  /**
   * Only marks the popup visible: unlike the real popup, no window is created and no added
   * listener hears of the show.
   */
  public void show(@NotNull Component owner) { visible = true; }

  public void showInBestPositionFor(DataContext dataContext) { visible = true; }

  public void showInBestPositionFor(Editor editor) { visible = true; }

  public void showInScreenCoordinates(Component owner, Point point) { show(owner); }

  public void showInFocusCenter() { visible = true; }

  public void showCenteredInCurrentWindow(Project project) { visible = true; }

  public void showImpl(PopupShowOptionsBuilder showOptions) { show(showOptions.build().getOwner()); }

  public void setSize(Dimension size) { this.size = size; }

  public Dimension getSize() { return size; }

  public void cancel() { cancel(null); }

  /**
   * Only hides: the real cancel also disposes the popup and tells its listeners that it closed,
   * which this stub never does.
   */
  public void cancel(InputEvent e) { visible = false; }

  public void pack(boolean width, boolean height) { }

  public void dispose() { disposed = true; visible = false; }

  public boolean isDisposed() { return disposed; }

  public Point getBestPositionFor(DataContext dataContext) { return new Point(); }

  public boolean isFocused() { return false; }

  public void moveToFitScreen() { }

  public boolean isNativePopup() { return false; }

  public void setShowHints(boolean show) { }

  /**
   * True again after cancel or dispose, while the real popup can be shown only once.
   */
  public boolean canShow() { return !visible; }

  public JComponent getContent() { return content; }

  public JComponent getComponent() { return getContent(); }

  public Project getProject() { return null; }

  public void setOk(boolean ok) { this.ok = ok; }

  public void beforeShow() { }
}
