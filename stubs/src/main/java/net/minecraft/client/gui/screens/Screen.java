// Stand-in for Minecraft 1.20.1: a screen keeping its widgets; init posts Forge's ScreenEvent.Init.Post.
package net.minecraft.client.gui.screens;

import java.util.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
  protected final Component f_96539_;
  protected Minecraft f_96541_;
  protected Font f_96547_;
  public int f_96543_, f_96544_;
  private final List<AbstractWidget> widgets = new ArrayList<>();
  private AbstractWidget focused;

  protected Screen(Component title) { f_96539_ = title; }

  public Component m_96636_() { return f_96539_; }

  public List<AbstractWidget> m_6702_() { return widgets; }

  public void m_6575_(Minecraft minecraft, int width, int height) {
    f_96541_ = minecraft;
    f_96547_ = minecraft.f_91062_;
    f_96543_ = width;
    f_96544_ = height;
    widgets.clear();
    focused = null;
    m_7856_();
    // Only Init.Post is posted here, with a read-only widget list; Forge also posts Init.Pre and
    // lets listeners add or remove widgets.
    MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, Collections.unmodifiableList(widgets)));
  }

  protected void m_7856_() {}

  protected <T extends AbstractWidget> T m_142416_(T widget) {
    widgets.add(widget);
    return widget;
  }

  protected void m_264313_(AbstractWidget widget) { focused = widget; }

  public void m_86600_() {}

  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    for (AbstractWidget widget : widgets) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
  }

  public void m_280273_(GuiGraphics graphics) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

  /**
   * Always false here; the game's screen passes the scroll to the child under the pointer.
   */
  public boolean m_6050_(double mouseX, double mouseY, double amount) { return false; }

  public void m_7379_() { f_96541_.m_91152_(null); }
}
