// Stand-in for the host's updater of a chooser's items.
package com.intellij.openapi.ui;

public interface GenericListComponentUpdater<T> {
}
