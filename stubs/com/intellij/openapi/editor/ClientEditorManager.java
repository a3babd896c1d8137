// Stand-in for the host's per-client editors: the client an editor was opened for, kept in its user data.
package com.intellij.openapi.editor;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.util.Key;

public final class ClientEditorManager {
  public static final Key<ClientId> CLIENT_ID = Key.create("editor.clientId");

  public static ClientId getClientId(Editor editor) {
    return editor.getUserData(CLIENT_ID);
  }
}
