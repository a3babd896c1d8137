// Stand-in for the annotations library's API status markers.
package org.jetbrains.annotations;

public final class ApiStatus {
  public @interface Experimental { }

  public @interface Internal { }
}
