// Stand-in for the host's data manager: a component's data provider kept as its client property.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import java.awt.Component;
import javax.swing.JComponent;

public final class DataManager {
  private static final String DATA_PROVIDER = "DataManager.dataProvider";
  private static final DataManager INSTANCE = new DataManager();

  public static void registerDataProvider(JComponent component, DataProvider provider) {
    component.putClientProperty(DATA_PROVIDER, provider);
  }

  public static DataManager getInstance() {
    return INSTANCE;
  }

  /** The data of the component's providers, the nearest one first. */
  public DataContext getDataContext(Component component) {
    return new DataContext() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T getData(DataKey<T> key) {
        for (Component c = component; c != null; c = c.getParent()) {
          Object provider = c instanceof JComponent ? ((JComponent)c).getClientProperty(DATA_PROVIDER) : null;
          Object data = provider == null ? null : ((DataProvider)provider).getData(key.getName());
          if (data != null) return (T)data;
        }
        return null;
      }
    };
  }

  public static void removeDataProvider(JComponent component) {
    component.putClientProperty(DATA_PROVIDER, null);
  }
}
