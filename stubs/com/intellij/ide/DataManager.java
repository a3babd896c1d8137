// Stand-in for the host's data manager: a component's data provider kept as its client property.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataProvider;
import javax.swing.JComponent;

public final class DataManager {
  private static final String DATA_PROVIDER = "DataManager.dataProvider";

  public static void registerDataProvider(JComponent component, DataProvider provider) {
    component.putClientProperty(DATA_PROVIDER, provider);
  }

  public static void removeDataProvider(JComponent component) {
    component.putClientProperty(DATA_PROVIDER, null);
  }
}
