// Stand-in for the embedded browser's callback of a resource request.
package org.cef.callback;

public interface CefCallback {
  void Continue();
}
