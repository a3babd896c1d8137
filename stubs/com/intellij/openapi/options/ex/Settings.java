// Stand-in for the host's settings dialog model, handed to settings pages in the data context.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.util.ActionCallback;
import java.util.List;

public abstract class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("SettingsEditor");

  /**
   * Nothing in this stub reads these groups; the host's Settings searches them in its find
   * methods, which are absent here.
   */
  private final List<? extends ConfigurableGroup> groups;

  protected Settings(List<? extends ConfigurableGroup> groups) {
    this.groups = groups;
  }

  public abstract Configurable createConfigurable(ConfigurableGroup group);

  public abstract boolean isModified();

  public abstract Configurable getCurrentConfigurable();

  public abstract ActionCallback select(Configurable configurable);

  public abstract String getText();

  public abstract String getSelectedText();

  public abstract String getPreselectedText();

  public abstract void reset();

  public abstract void apply();

  public abstract void dispose();

  public abstract Configurable[] getConfigurables();

  public abstract Configurable[] getAllConfigurables();

  public abstract void reloadModifiedStates();
}
