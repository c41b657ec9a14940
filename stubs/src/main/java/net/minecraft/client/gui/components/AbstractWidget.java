// Stand-in for Minecraft 1.20.1: a widget with a message, width, tooltip and active/visible state.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
  public boolean f_93623_ = true, f_93624_ = true;
  protected int f_93618_;
  private Component message;
  private Tooltip tooltip;

  /**
   * x, y and height are dropped here; the game's widget keeps its full bounds.
   */
  public AbstractWidget(int x, int y, int width, int height, Component message) {
    this.f_93618_ = width;
    this.message = message;
  }

  /** Draws nothing: the start lists widgets through describe(). */
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

  public Component m_6035_() { return message; }

  public void m_93666_(Component message) { this.message = message; }

  public int m_5711_() { return f_93618_; }

  public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

  /** One line for the start's screen listing: kind, label and state. */
  public String describe() {
    return (this instanceof CycleButton ? "cycle [" : "button [") + message.getString() + "] " + (f_93623_ ? "active" : "inactive");
  }
}
