// Stand-in for Minecraft 1.20.1: a button running its press handler.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
  public static final CreateNarration f_252438_ = Supplier::get;
  /** Replaced by the mod through its AccessorButton mixin (the agent drops final). */
  protected final OnPress onPress;

  /**
   * The narration argument is ignored here, whereas the game's button keeps it for narration.
   */
  protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
    super(x, y, width, height, message);
    this.onPress = onPress;
  }

  public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

  public void m_5691_() { onPress.m_93750_(this); }

  public interface OnPress { void m_93750_(Button button); }

  public interface CreateNarration { MutableComponent m_253229_(Supplier<MutableComponent> message); }

  public static class Builder {
    private final Component message;
    private final OnPress onPress;
    private Tooltip tooltip;
    private int width = 150;

    public Builder(Component message, OnPress onPress) {
      this.message = message;
      this.onPress = onPress;
    }

    /** Bounds; only the width matters here (widgets are listed, not drawn). */
    public Builder m_252987_(int x, int y, int width, int height) {
      this.width = width;
      return this;
    }

    public Builder m_257505_(Tooltip tooltip) {
      this.tooltip = tooltip;
      return this;
    }

    public Button m_253136_() {
      Button button = new Button(0, 0, width, 20, message, onPress, f_252438_);
      button.m_257544_(tooltip);
      return button;
    }
  }
}
