// Stand-in for the host's indexing state: no indexing runs here, so every action is usable.
package com.intellij.openapi.project;

public class DumbService {
  private static final DumbService INSTANCE = new DumbService();

  public static DumbService getInstance(Project project) {
    return INSTANCE;
  }

  public boolean isUsableInCurrentContext(Object action) {
    return true;
  }
}
