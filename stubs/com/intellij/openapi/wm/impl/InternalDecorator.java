// Stand-in for the host's tool window decorator: the panel around a tool window's component.
package com.intellij.openapi.wm.impl;

import javax.swing.JPanel;

public abstract class InternalDecorator extends JPanel {
}
