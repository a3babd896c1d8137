// Stand-in for the host's tracker of a popup's position.
package com.intellij.util.ui;

import com.intellij.ui.awt.RelativePoint;
import javax.swing.JComponent;

public abstract class PositionTracker<T> {
  private final JComponent component;

  protected PositionTracker(JComponent component) {
    this.component = component;
  }

  public JComponent getComponent() { return component; }

  public abstract RelativePoint recalculateLocation(T object);

  public static final class Static<T> extends PositionTracker<T> {
    private final RelativePoint point;

    public Static(RelativePoint point) {
      super(point == null ? null : (JComponent)point.getComponent());
      this.point = point;
    }

    @Override
    public RelativePoint recalculateLocation(T object) { return point; }
  }
}
