// Stand-in for Minecraft 1.20.1: a text field keeping value, max length, filter, responder, colour and hint.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
  private String value = "";
  private int maxLength = 32, textColor = 0xE0E0E0;
  private Predicate<String> filter = Objects::nonNull;
  private Consumer<String> responder;
  private boolean editable = true;
  private Component hint;

  public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

  /**
   * No cursor or selection is kept, so nothing moves to the end of the text as the game's setValue
   * does.
   */
  public void m_94144_(String value) {
    if (!filter.test(value)) return;
    this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    if (responder != null) responder.accept(this.value);
  }

  public String m_94155_() { return value; }

  public void m_94199_(int maxLength) {
    this.maxLength = maxLength;
    if (value.length() > maxLength) m_94144_(value);
  }

  public void m_94153_(Predicate<String> filter) { this.filter = filter; }

  public void m_94151_(Consumer<String> responder) { this.responder = responder; }

  public void m_94202_(int color) { textColor = color; }

  public void m_94186_(boolean editable) { this.editable = editable; }

  public void m_257771_(Component hint) { this.hint = hint; }

  /** The player replaces the whole text by typing (nothing happens when not editable). */
  public void type(String text) { if (editable) m_94144_(text); }

  public String describe() {
    String shown = value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : "\"" + value + "\"";
    return String.format("edit [%s] %s #%06X %s", m_6035_().getString(), shown, textColor, editable && f_93623_ ? "active" : "inactive");
  }
}
