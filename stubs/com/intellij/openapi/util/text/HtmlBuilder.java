// Stand-in for the host's HTML builder.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder content = new StringBuilder();

  public HtmlBuilder append(String text) {
    return append(HtmlChunk.text(text));
  }

  public HtmlBuilder append(HtmlChunk chunk) {
    content.append(chunk);
    return this;
  }

  public HtmlBuilder br() {
    content.append("<br/>");
    return this;
  }

  /**
   * The element's own content is dropped here; the host keeps it.
   */
  public HtmlChunk wrapWith(HtmlChunk element) {
    return element.wrap(content.toString());
  }
}
