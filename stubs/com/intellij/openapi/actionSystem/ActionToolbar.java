// Stand-in for the host's action toolbar.
package com.intellij.openapi.actionSystem;

public interface ActionToolbar {
}
