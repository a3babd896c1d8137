// Stand-in for the annotations library's not-null marker.
package org.jetbrains.annotations;

public @interface NotNull { }
