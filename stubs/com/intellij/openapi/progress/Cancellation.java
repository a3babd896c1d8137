// Stand-in for the host's cancellation: a section the current job's cancellation does not reach.
package com.intellij.openapi.progress;

public final class Cancellation {
  private static final ThreadLocal<Integer> nonCancelable = ThreadLocal.withInitial(() -> 0);

  public static AutoCloseable withNonCancelableSection() {
    nonCancelable.set(nonCancelable.get() + 1);
    return () -> nonCancelable.set(nonCancelable.get() - 1);
  }
}
