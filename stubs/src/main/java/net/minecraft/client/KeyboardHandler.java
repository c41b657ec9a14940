// Stand-in for Minecraft 1.20.1: the keyboard handler, keeping the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
  private String clipboard = "";

  /**
   * The text is kept in memory; the game writes it to the system clipboard.
   */
  public void m_90911_(String text) { clipboard = text; }

  public String m_90876_() { return clipboard; }
}
