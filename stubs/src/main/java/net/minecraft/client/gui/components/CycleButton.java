// Stand-in for Minecraft 1.20.1: a button cycling through values, labelled "Name: Value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
  private final Component name;
  private final Builder<T> spec;
  private final OnValueChange<T> onValueChange;
  private int index;

  private CycleButton(int x, int y, int width, int height, Component name, Builder<T> spec, OnValueChange<T> onValueChange) {
    super(x, y, width, height, name);
    this.name = name;
    this.spec = spec;
    this.onValueChange = onValueChange;
    show(Math.max(0, spec.values.indexOf(spec.initial)));
  }

  private void show(int index) {
    T value = spec.values.get(this.index = index);
    m_93666_(Component.m_237110_("options.generic_value", name, spec.valueText.apply(value)));
    m_257544_(spec.tooltip.apply(value));
  }

  public void m_5691_() {
    // Always steps forward and wraps to the first value, whereas the game steps backward while
    // Shift is held.
    show((index + 1) % spec.values.size());
    onValueChange.m_168965_(this, spec.values.get(index));
  }

  public static <T> Builder<T> m_168894_(Function<T, Component> valueText) { return new Builder<>(valueText); }

  public static Builder<Boolean> m_168916_(boolean initial) {
    return new Builder<Boolean>(on -> on ? CommonComponents.f_130653_ : CommonComponents.f_130654_).m_168961_(true, false).m_168948_(initial);
  }

  public interface OnValueChange<T> { void m_168965_(CycleButton<T> button, T value); }

  public static class Builder<T> {
    private final Function<T, Component> valueText;
    private List<T> values = List.of();
    private T initial;
    private Function<T, Tooltip> tooltip = value -> null;

    public Builder(Function<T, Component> valueText) { this.valueText = valueText; }

    @SafeVarargs
    public final Builder<T> m_168961_(T... values) {
      this.values = List.of(values);
      return this;
    }

    public Builder<T> m_168948_(T initial) {
      this.initial = initial;
      return this;
    }

    public Builder<T> m_232498_(Function<T, Tooltip> tooltip) {
      this.tooltip = tooltip;
      return this;
    }

    public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
      return new CycleButton<>(x, y, width, height, name, this, onValueChange);
    }
  }
}
