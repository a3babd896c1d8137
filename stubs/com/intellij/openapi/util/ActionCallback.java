// Stand-in for the host's action callback.
package com.intellij.openapi.util;

public class ActionCallback {
  public static class Rejected extends ActionCallback {
  }
}
