// Stand-in for the host's disposable: something to release when its parent is disposed.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
