// Stand-in for the host's logger: warnings and errors go to standard error, debug and trace are off.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String name;

  protected Logger(String name) {
    this.name = name;
  }

  public static Logger getInstance(Class<?> cl) {
    return new Logger(cl.getName());
  }

  public boolean isDebugEnabled() {
    return false;
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void debug(String message) { }

  public void debug(String message, Throwable t) { }

  public void trace(String message) { }

  /**
   * Info is dropped here; the platform logs it.
   */
  public void info(String message) { }

  public void warn(String message) {
    warn(message, null);
  }

  public void warn(Throwable t) {
    warn(String.valueOf(t), t);
  }

  public void warn(String message, Throwable t) {
    // Drops the throwable; the platform logs its trace.
    System.err.println("WARN " + name + ": " + message);
  }

  public void error(String message) {
    error(message, null);
  }

  public void error(Throwable t) {
    error(String.valueOf(t), t);
  }

  public void error(String message, Throwable t) {
    System.err.println("ERROR " + name + ": " + message + (t == null ? "" : " " + t));
  }
}
