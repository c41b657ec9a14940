// Stand-in for Minecraft 1.20.1: the game server (no world ticking), with its task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

public abstract class MinecraftServer implements Executor {
  private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  private final Path worldDir;
  private final PlayerList playerList;
  protected GameType gameType;
  protected boolean allowCommands;
  protected int port = -1;
  private boolean enforceWhitelist;
  private volatile String motd;

  protected MinecraftServer(Path worldDir, String motd, GameType gameType, boolean allowCommands, int maxPlayers) {
    this.worldDir = worldDir;
    this.motd = motd;
    this.gameType = gameType;
    this.allowCommands = allowCommands;
    this.playerList = new PlayerList(maxPlayers);
  }

  /** Queues the task for the server thread; runTasks() runs it. */
  @Override
  public void execute(Runnable task) { tasks.add(task); }

  /** Stand-in: runs the queued tasks, including those they queue. */
  public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }

  /** Stand-in: fires the stopping event. */
  public void stop() { MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this)); }

  public int m_7416_() { return playerList.m_11314_().size(); }

  public int m_7418_() { return playerList.f_11193_; }

  public PlayerList m_6846_() { return playerList; }

  public void m_130004_(boolean enforce) { enforceWhitelist = enforce; }

  public abstract boolean m_6992_();

  public int m_7010_() { return port; }

  public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()); }

  public String m_129916_() { return motd; }

  public void m_129989_(String motd) { this.motd = motd; }

  public GameType m_130008_() { return gameType; }

  /**
   * Each call builds a new WorldData that answers only the commands flag from allowCommands,
   * whereas the real server returns the world data it loaded.
   */
  public WorldData m_129910_() { return () -> allowCommands; }
}
