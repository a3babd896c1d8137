// Stand-in for the rd platform's port-forwarding suggestion.
package com.jetbrains.rd.platform.codeWithMe.portForwarding;

public interface Suggestion {
  int getSuggestedHostPort();
}
