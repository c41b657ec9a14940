// Stand-in for Minecraft 1.20.1: the client main, a text front end reading the player's commands.
package net.minecraft.client.main;

import io.netty.channel.local.LocalAddress;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.screens.*;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.*;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;

public class Main {
  private static int joined;

  /**
   * Where the game's main starts a windowed client, this one loads the mod and boots a paused
   * singleplayer world. It prints the screen, then runs one text command per line until quit or
   * the end of input, which counts as quit.
   */
  public static void main(String[] args) throws IOException {
    Path gameDir = Path.of("run"), mod = null;
    int width = 427, height = 240;
    for (int i = 0; i + 1 < args.length; i += 2)
      switch (args[i]) {
        case "--gameDir" -> gameDir = Path.of(args[i + 1]);
        case "--mod" -> mod = Path.of(args[i + 1]);
        case "--width" -> width = Integer.parseInt(args[i + 1]);
        case "--height" -> height = Integer.parseInt(args[i + 1]);
      }
    if (mod == null) throw new IllegalArgumentException("--mod <jar or classes dir> is required");
    boot(gameDir, mod);
    Minecraft mc = Minecraft.m_91087_();
    mc.m_91268_().width = width;
    mc.m_91268_().height = height;
    mc.m_91152_(mc.f_91080_);
    System.out.println(run("screen"));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = ""; !line.equals("quit"); ) {
      line = in.readLine();
      line = line == null ? "quit" : line.trim();
      try {
        String out = run(line);
        if (!out.isEmpty()) System.out.println(out);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    System.exit(0);
  }

  /** Loads the mod (once per JVM), then a fresh singleplayer world with the local player Dev, paused. */
  public static void boot(Path gameDir, Path mod) throws IOException {
    if (Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91007_ != null) run("quit");
    Minecraft mc = Minecraft.boot(gameDir);
    ModLoader.load(mod);
    Path world = Files.createDirectories(gameDir.resolve("saves/New World"));
    mc.f_91007_ = new IntegratedServer(world, "New World", GameType.SURVIVAL, false, 8);
    mc.f_91074_ = new LocalPlayer(mc.f_91007_.addPlayer("Dev", new LocalAddress("local")).m_20148_());
    mc.f_91073_ = new ClientLevel();
    mc.f_91073_.entities.add(mc.f_91074_);
    joined = 0;
    mc.m_91152_(new PauseScreen());
    drain(mc);
  }

  /** Runs one command (see README) and returns what the player sees. */
  public static String run(String command) {
    Minecraft mc = Minecraft.m_91087_();
    String[] words = command.trim().split("\\s+", 2);
    String arg = words.length > 1 ? words[1] : "";
    StringBuilder out = new StringBuilder();
    drain(mc);
    Screen screen = mc.f_91080_;
    IntegratedServer server = mc.f_91007_;
    switch (words[0]) {
      case "screen" -> {
        if (screen == null) out.append("no screen");
        else {
          out.append("== ").append(screen.m_96636_().getString()).append(" ==\n");
          out.append(render(mc, false, g -> screen.m_88315_(g, -1, -1, 0)));
          for (AbstractWidget w : screen.m_6702_()) if (w.f_93624_) out.append(w.describe()).append('\n');
        }
      }
      case "click" -> {
        AbstractButton button = screen == null ? null : find(screen, arg);
        if (button == null) out.append("no active button: ").append(arg);
        else button.m_5691_();
      }
      case "type" -> {
        String[] typed = (arg + " ").split(" ", 2);
        int n = Integer.parseInt(typed[0]);
        if (screen != null) for (AbstractWidget w : screen.m_6702_())
          if (w instanceof EditBox box && box.f_93624_ && --n == 0) box.type(typed[1].strip());
        if (n > 0) out.append("no edit box ").append(typed[0]);
      }
      case "esc" -> {
        if (screen != null) screen.m_7379_();
        else mc.m_91152_(new PauseScreen());
      }
      case "scroll" -> {
        if (screen != null) screen.m_6050_(screen.f_96543_ / 2, screen.f_96544_ / 2, Double.parseDouble(arg));
      }
      case "tick" -> {
        for (int i = arg.isEmpty() ? 1 : Integer.parseInt(arg); i > 0; i--, drain(mc))
          if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
      }
      case "wait" -> {
        long end = System.nanoTime() + Long.parseLong(arg) * 1_000_000L;
        for (long left; (left = end - System.nanoTime()) > 0; drain(mc)) LockSupport.parkNanos(Math.min(left, 20_000_000L));
      }
      case "hud" -> {
        // Two frames, as the game draws continuously: the first one's server-side samples land in the second.
        for (int frame = 0; frame < 2; frame++, drain(mc)) {
          String drawn = render(mc, true, g -> MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g)));
          if (frame == 1) out.append(drawn);
        }
      }
      case "chat" -> mc.f_91065_.m_93076_().messages.forEach(message -> copies(message, out.append(message.getString())).append('\n'));
      case "clipboard" -> out.append(mc.f_91068_.m_90876_());
      case "join" -> {
        if (server == null || !server.m_6992_()) out.append("the world is not open to LAN");
        else {
          var player = server.addPlayer(arg, new InetSocketAddress("127.0.0.1", 50000 + ++joined));
          out.append(arg).append(server.m_6846_().m_11314_().contains(player) ? " joined" : " was disconnected");
        }
      }
      case "quit" -> {
        if (server != null) server.stop();
        mc.f_91007_ = null;
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        mc.m_91152_(null);
        out.append("world closed");
      }
      default -> out.append("commands: screen, click <text>, type <n> <text>, esc, scroll <amount>, tick [n], wait <ms>, hud, chat, clipboard, join <name>, quit");
    }
    drain(mc);
    return out.toString().strip();
  }

  /** Draws a frame and lists the drawn text (and fills, when asked). */
  private static String render(Minecraft mc, boolean fills, Consumer<GuiGraphics> draw) {
    GuiGraphics graphics = new GuiGraphics();
    mc.frame();
    draw.accept(graphics);
    StringBuilder out = new StringBuilder();
    for (String line : graphics.drawn) if (fills || line.startsWith("text ")) out.append(line).append('\n');
    return out.toString();
  }

  /** The visible, active button labelled with the text, else the first whose label contains it. */
  private static AbstractButton find(Screen screen, String text) {
    AbstractButton match = null;
    for (AbstractWidget w : screen.m_6702_())
      if (w instanceof AbstractButton button && w.f_93624_ && w.f_93623_) {
        String label = w.m_6035_().getString();
        if (label.equals(text)) return button;
        if (match == null && label.contains(text)) match = button;
      }
    return match;
  }

  /** Appends what the component's COPY_TO_CLIPBOARD click events copy. */
  private static StringBuilder copies(Component component, StringBuilder out) {
    ClickEvent click = component.m_7383_().m_131182_();
    if (click != null && click.m_130622_() == ClickEvent.Action.COPY_TO_CLIPBOARD) out.append(" [copies ").append(click.m_130623_()).append(']');
    for (Component sibling : component.m_7360_()) copies(sibling, out);
    return out;
  }

  /** Runs queued client and server tasks (a few rounds, for tasks that queue others). */
  private static void drain(Minecraft mc) {
    for (int i = 0; i < 3; i++) {
      mc.runTasks();
      if (mc.f_91007_ != null) mc.f_91007_.runTasks();
    }
  }
}
