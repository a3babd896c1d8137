// Stand-in for the host's HTML pieces: escaped text or an element.
package com.intellij.openapi.util.text;

public final class HtmlChunk {
  private final String tag;
  private final String html;

  private HtmlChunk(String tag, String html) {
    this.tag = tag;
    this.html = html;
  }

  public static HtmlChunk html() {
    return new HtmlChunk("html", "");
  }

  public static HtmlChunk text(String text) {
    // Escapes only &, < and >; the host also escapes quotes and apostrophes.
    return new HtmlChunk(null, text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
  }

  static HtmlChunk raw(String html) {
    return new HtmlChunk(null, html);
  }

  HtmlChunk wrap(String content) {
    return raw("<" + tag + ">" + content + "</" + tag + ">");
  }

  @Override
  public String toString() {
    return tag == null ? html : wrap(html).html;
  }
}
