// Stand-in for the host's pointer: gives back its value, or null once the value is gone.
package com.intellij.model;

public interface Pointer<T> {
  T dereference();
}
