// Stand-in for the host's action callback: DONE is an already finished one.
package com.intellij.openapi.util;

public class ActionCallback {
  public static final ActionCallback DONE = new ActionCallback();

  public static class Rejected extends ActionCallback {
  }
}
