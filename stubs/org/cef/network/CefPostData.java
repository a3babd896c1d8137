// Stand-in for the embedded browser's posted data of a request: its elements' bytes.
package org.cef.network;

import java.util.List;

public interface CefPostData {
  List<byte[]> getElements();
}
