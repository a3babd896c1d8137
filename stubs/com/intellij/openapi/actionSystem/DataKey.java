// Stand-in for the host's typed data key.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
  private final String name;

  private DataKey(String name) {
    this.name = name;
  }

  public static <T> DataKey<T> create(String name) {
    return new DataKey<>(name);
  }

  public boolean is(String dataId) {
    return name.equals(dataId);
  }
}
