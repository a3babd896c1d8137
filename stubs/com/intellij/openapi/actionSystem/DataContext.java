// Stand-in for the host's data context: data found by key.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  <T> T getData(DataKey<T> key);
}
