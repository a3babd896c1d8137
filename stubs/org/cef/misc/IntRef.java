// Stand-in for the embedded browser's integer out-parameter.
package org.cef.misc;

public class IntRef {
  private int value;

  public void set(int value) {
    this.value = value;
  }
}
