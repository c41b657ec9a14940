// Stand-in for Forge 47: screen events (only init).
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
  private final Screen screen;

  protected ScreenEvent(Screen screen) { this.screen = screen; }

  public Screen getScreen() { return screen; }

  /**
   * Has no addListener or removeListener, which the Forge class offers for changing the screen's
   * widgets.
   */
  public abstract static class Init extends ScreenEvent {
    private final List<GuiEventListener> listeners;

    protected Init(Screen screen, List<GuiEventListener> listeners) {
      super(screen);
      this.listeners = listeners;
    }

    public List<GuiEventListener> getListenersList() { return listeners; }

    /** Fired after the screen's own init. */
    public static class Post extends Init {
      public Post(Screen screen, List<GuiEventListener> listeners) { super(screen, listeners); }
    }
  }
}
