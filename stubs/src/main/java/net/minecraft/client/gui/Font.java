// Stand-in for Minecraft 1.20.1: the font, 6 px per character and 9 px lines.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
  public final int f_92710_ = 9;

  public int m_92895_(String text) { return text.codePointCount(0, text.length()) * 6; }

  public int m_92852_(Component text) { return m_92895_(text.getString()); }

  /** The longest start of the text that fits in the width. */
  public String m_92834_(String text, int width) {
    int chars = Math.max(0, width / 6);
    return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
  }
}
