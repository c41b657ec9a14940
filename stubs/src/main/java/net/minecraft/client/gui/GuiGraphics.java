// Stand-in for Minecraft 1.20.1: the renderer, recording drawn text and fills as lines of text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
  /** What was drawn, in order: "text x,y #RRGGBB ..." and "fill x1,y1 x2,y2 #AARRGGBB". */
  public final List<String> drawn = new ArrayList<>();
  private final PoseStack pose = new PoseStack();
  private int[] scissor;

  public PoseStack m_280168_() { return pose; }

  private int dx() { return (int) pose.translation()[0]; }

  private int dy() { return (int) pose.translation()[1]; }

  public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    drawn.add(String.format("fill %d,%d %d,%d #%08X", x1 + dx(), y1 + dy(), x2 + dx(), y2 + dy(), color));
  }

  public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
    x += dx();
    y += dy();
    // Empty text, or text wholly outside the scissor box, is not seen.
    if (!text.isEmpty() && (scissor == null || y + font.f_92710_ > scissor[1] && y < scissor[3]))
      drawn.add(String.format("text %d,%d #%06X %s", x, y, color & 0xFFFFFF, text));
    return x + font.m_92895_(text) + (shadow ? 1 : 0);
  }

  public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return m_280056_(font, text.getString(), x, y, color, shadow); }

  public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }

  public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280056_(font, text.getString(), x, y, color, true); }

  public void m_280137_(Font font, String text, int x, int y, int color) { m_280488_(font, text, x - font.m_92895_(text) / 2, y, color); }

  public void m_280653_(Font font, Component text, int x, int y, int color) { m_280137_(font, text.getString(), x, y, color); }

  /**
   * Holds a single box that the next call replaces, whereas the game stacks scissor boxes and pops
   * one on disable.
   */
  public void m_280588_(int x1, int y1, int x2, int y2) { scissor = new int[]{x1 + dx(), y1 + dy(), x2 + dx(), y2 + dy()}; }

  public void m_280618_() { scissor = null; }
}
