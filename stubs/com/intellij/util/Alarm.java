// Stand-in for the host's alarm: runs requests on the UI thread after a delay, until disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  private volatile boolean disposed;

  public Alarm(Disposable parentDisposable) {
  }

  public void addRequest(Runnable request, int delayMillis, ModalityState modalityState) {
    CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS).execute(() -> EventQueue.invokeLater(() -> {
      if (!disposed) request.run();
    }));
  }

  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
  }
}
