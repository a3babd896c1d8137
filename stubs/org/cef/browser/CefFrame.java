// Stand-in for the embedded browser's frame of a page.
package org.cef.browser;

public interface CefFrame {
  String getIdentifier();

  String getURL();
}
