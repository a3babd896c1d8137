// Stand-in for the host's data provider.
package com.intellij.openapi.actionSystem;

public interface DataProvider {
  Object getData(String dataId);
}
