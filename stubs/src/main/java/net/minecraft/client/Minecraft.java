// Stand-in for Minecraft 1.20.1: the client, a singleton with screen, chat, clipboard and a task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
  private static Minecraft instance;
  public final Font f_91062_ = new Font();
  public Gui f_91065_;
  public Options f_91066_;
  public KeyboardHandler f_91068_;
  public File f_91069_;
  public ClientLevel f_91073_;
  public LocalPlayer f_91074_;
  public Screen f_91080_;
  public IntegratedServer f_91007_;
  private final Window window = new Window();
  private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  private final Deque<Long> frames = new ArrayDeque<>();

  public static Minecraft m_91087_() { return instance; }

  /** Starts the client in a game directory (with config/); again later, the same instance starts afresh. */
  public static Minecraft boot(Path gameDir) throws IOException {
    Files.createDirectories(gameDir.resolve("config"));
    if (instance == null) instance = new Minecraft();
    instance.f_91069_ = gameDir.toFile();
    instance.f_91065_ = new Gui();
    instance.f_91066_ = new Options();
    instance.f_91068_ = new KeyboardHandler();
    instance.f_91080_ = null;
    return instance;
  }

  public IntegratedServer m_91092_() { return f_91007_; }

  public Window m_91268_() { return window; }

  public void m_91152_(Screen screen) {
    f_91080_ = screen;
    if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
  }

  /**
   * Tasks wait here until runTasks is called; the game drains its queue every tick on its own.
   */
  public void execute(Runnable task) { tasks.add(task); }

  /** Runs the queued client-thread tasks. */
  public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }

  /** Counts a rendered frame. */
  public void frame() { frames.add(System.nanoTime()); }

  /** Frames rendered in the last second. */
  public int m_260875_() {
    while (!frames.isEmpty() && System.nanoTime() - frames.peek() > 1_000_000_000L) frames.poll();
    return frames.size();
  }
}
