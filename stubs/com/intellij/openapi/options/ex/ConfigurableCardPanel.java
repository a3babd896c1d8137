// Stand-in for the host's settings card panel: creates a settings page's component.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import javax.swing.JComponent;

public final class ConfigurableCardPanel {
  public static JComponent createConfigurableComponent(Configurable configurable) {
    JComponent component = configurable.createComponent();
    if (component != null) configurable.reset();
    return component;
  }
}
