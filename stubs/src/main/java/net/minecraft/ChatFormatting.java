// Stand-in for Minecraft 1.20.1: the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
  GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555);

  private final Integer color;

  ChatFormatting(Integer color) { this.color = color; }

  public Integer m_126665_() { return color; }
}
