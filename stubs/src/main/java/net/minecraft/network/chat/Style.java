// Stand-in for Minecraft 1.20.1: an immutable text style (colour, underline, click and hover events).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, Boolean underlined, ClickEvent m_131182_, HoverEvent hoverEvent) {
  public static final Style f_131099_ = new Style(null, null, null, null);

  /**
   * Copies only the colour; the game also applies bold, underline and others.
   */
  public Style m_131140_(ChatFormatting format) { return new Style(format.m_126665_(), underlined, m_131182_, hoverEvent); }

  public Style m_131162_(Boolean underlined) { return new Style(color, underlined, m_131182_, hoverEvent); }

  public Style m_131142_(ClickEvent event) { return new Style(color, underlined, event, hoverEvent); }

  public Style m_131144_(HoverEvent event) { return new Style(color, underlined, m_131182_, event); }
}
