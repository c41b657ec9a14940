// Stand-in for Forge 47: the in-game GUI render event.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderGuiEvent extends Event {
  private final GuiGraphics guiGraphics;

  protected RenderGuiEvent(GuiGraphics guiGraphics) { this.guiGraphics = guiGraphics; }

  public GuiGraphics getGuiGraphics() { return guiGraphics; }

  /** Fired after the vanilla GUI is drawn. */
  public static class Post extends RenderGuiEvent {
    public Post(GuiGraphics guiGraphics) { super(guiGraphics); }
  }
}
