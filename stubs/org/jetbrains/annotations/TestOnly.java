// Stand-in for the annotations library's test-only marker.
package org.jetbrains.annotations;

public @interface TestOnly { }
