// Stand-in for the host's project view pane.
package com.intellij.ide.projectView.impl;

public abstract class AbstractProjectViewPane {
}
