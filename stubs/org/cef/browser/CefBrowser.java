// Stand-in for the embedded browser's browser: known by its identifier.
package org.cef.browser;

public interface CefBrowser {
  int getIdentifier();
}
