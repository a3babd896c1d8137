// Stand-in for the embedded browser's string out-parameter.
package org.cef.misc;

public class StringRef {
}
