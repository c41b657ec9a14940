package io.github.brivevio.mcwifipnp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import stubs.upnp.Gateway;

/// LAN publishing: the per-world config, the publish step, the UPnP mapping and the address copy.
public final class MCWiFiPnPUnit {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final System.Logger LOG = System.getLogger("mcwifipnp");
  /**
   * Weak keys let a stopped server's entry go once nothing else holds the server. The synchronized
   * map runs computeIfAbsent under its lock, so load runs at most once per server.
   */
  private static final Map<MinecraftServer, Config> CONFIGS = Collections.synchronizedMap(new WeakHashMap<>());

  private MCWiFiPnPUnit() {}

  /** Per-world settings, saved as JSON in the world's folder. */
  public static final class Config {
    /**
     * Gson builds Config through the no-arg constructor, so these values fill fields a saved file
     * lacks. A config made without a file takes port, motd, maxPlayers, GameMode and
     * AllPlayersCheats from the server instead.
     */
    public int port = 25565;
    public String motd = "A Minecraft Server";
    public int maxPlayers = 8;
    public String GameMode = "survival";
    public boolean AllPlayersCheats;
    public boolean Whitelist;
    public boolean UseUPnP = true;
    public boolean KatofrpAuto;
    public String KatofrpNode = "";
    public int KatofrpRemotePort;
    public boolean KatofrpEncryption;
    public boolean KatofrpCompression;
    public boolean KatofrpTcpMux = true;
    /** The file this config is saved to: {@code <world save>/mcwifipnp.json}. */
    public transient Path location;
  }

  /** The config of this server's world, read once per server; a world without a file is seeded from its own settings. */
  public static Config getConfig(MinecraftServer server) {
    return CONFIGS.computeIfAbsent(server, MCWiFiPnPUnit::load);
  }

  private static Config load(MinecraftServer server) {
    Path file = server.m_129843_(LevelResource.f_78182_).resolve("mcwifipnp.json").normalize();
    Config cfg = null;
    if (Files.isRegularFile(file)) {
      try (Reader reader = Files.newBufferedReader(file)) {
        // Gson returns null for an empty file. That case falls through to a config seeded from the
        // server, as a missing or unreadable file does.
        cfg = GSON.fromJson(reader, Config.class);
      } catch (IOException | JsonParseException e) {
        LOG.log(System.Logger.Level.WARNING, "Cannot read " + file, e);
      }
    }
    if (cfg == null) {
      cfg = new Config();
      cfg.GameMode = server.m_130008_().m_46405_();
      cfg.AllPlayersCheats = server.m_129910_().m_5468_();
      cfg.maxPlayers = server.m_7418_();
      cfg.motd = server.m_129916_();
      // A stored port is reused as is; only a config made without a file takes its port from
      // HttpUtil.m_13939_().
      cfg.port = HttpUtil.m_13939_();
    }
    // location is transient, so it is never written and must be set for read and new configs
    // alike.
    cfg.location = file;
    return cfg;
  }

  public static void saveConfig(Config cfg) {
    // A failed write is only logged; callers carry on as if the config had been saved.
    try (Writer writer = Files.newBufferedWriter(cfg.location)) {
      GSON.toJson(cfg, writer);
    } catch (IOException e) {
      LOG.log(System.Logger.Level.WARNING, "Cannot write " + cfg.location, e);
    }
  }

  /**
   * Publishes the singleplayer world with the config's port, game mode and cheats, then applies
   * motd, player limit, whitelist and UPnP. Returns false, with the world left unpublished, when
   * the port could not be opened.
   */
  static boolean openToLan(Minecraft client, Config cfg) {
    IntegratedServer server = client.m_91092_();
    // Saved before publishing, so the chosen settings persist even when the port cannot be opened.
    saveConfig(cfg);
    boolean published = server.m_7386_(GameType.m_46400_(cfg.GameMode), cfg.AllPlayersCheats, cfg.port);
    client.f_91065_.m_93076_().m_93785_(published ? Component.m_237110_("commands.publish.started", cfg.port)
        : Component.m_237115_("commands.publish.failed"));
    // A failed publish starts neither the UPnP mapping nor the traffic monitor.
    if (!published) return false;
    // Server settings change on the server thread, as the settings screen does.
    server.execute(() -> {
      server.m_129989_(cfg.motd);
      PlayerList players = server.m_6846_();
      players.f_11193_ = cfg.maxPlayers;
      server.m_130004_(cfg.Whitelist);
      players.m_6628_(cfg.Whitelist);
    });
    // updateMapping maps the port the server reports through m_7010_, not cfg.port.
    if (cfg.UseUPnP) updateMapping(server, true);
    PacketTrafficMonitor.start();
    return true;
  }

  /** Opens or closes the router's TCP mapping of the server's published port. */
  public static void updateMapping(MinecraftServer server, boolean useUPnP) {
    int port = server.m_7010_();
    // Nothing happens when the mapping is already in the wanted state, so repeated calls do
    // nothing. Closing is silent; only an open attempt posts a chat message.
    if (useUPnP == Gateway.isMappedTCP(port)) return;
    if (!useUPnP) {
      Gateway.closePortTCP(port);
      return;
    }
    boolean mapped = Gateway.openPortTCP(port);
    Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(
        Component.m_237110_(mapped ? "mcwifipnp.upnp.success" : "mcwifipnp.upnp.failed", port));
  }

  /**
   * Copies ipv4:port to the clipboard: the router's external address when UPnP is on, else this
   * machine's LAN address.
   */
  public static void CopyToClipboardNow(Config cfg, Minecraft client) {
    // The port part is cfg.port, not the port the server reports.
    String address = (cfg.UseUPnP ? Gateway.getExternalIP() : localIPv4()) + ":" + cfg.port;
    client.f_91068_.m_90911_(address);
    client.f_91065_.m_93076_().m_93785_(Component.m_237110_("mcwifipnp.chat.copied", address));
  }

  /** The first site-local IPv4 address of an interface that is up, or 127.0.0.1 if there is none. */
  private static String localIPv4() {
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nic.isUp()) continue;
        for (InetAddress address : Collections.list(nic.getInetAddresses()))
          if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
      }
    } catch (SocketException e) {
      LOG.log(System.Logger.Level.WARNING, "Cannot list network interfaces", e);
    }
    // The loopback fallback reaches only this machine.
    return "127.0.0.1";
  }
}
