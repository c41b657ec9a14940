// Stand-in for Minecraft 1.20.1: the singleplayer server; publishing listens on a port and answers the status ping.
package net.minecraft.client.server;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;
import io.netty.channel.local.LocalAddress;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.minecraft.SharedConstants;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
  private volatile ServerSocket listener;

  /** Stand-in: the motd starts as the level name. */
  public IntegratedServer(Path worldDir, String levelName, GameType gameType, boolean allowCommands, int maxPlayers) {
    super(worldDir, levelName, gameType, allowCommands, maxPlayers);
  }

  /** Stand-in: a player joins (the host over a LocalAddress); a remote one not whitelisted or over the limit is disconnected. */
  public ServerPlayer addPlayer(String name, SocketAddress remote) {
    PlayerList list = m_6846_();
    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    ServerPlayer player = new ServerPlayer(new GameProfile(id, name));
    new ServerGamePacketListenerImpl(this, new Connection(remote), player);
    boolean local = remote instanceof LocalAddress;
    if (local) list.host = name;
    String refused = !list.m_5764_(player.m_36316_()) ? "multiplayer.disconnect.not_whitelisted"
        : !local && m_7416_() >= m_7418_() ? "multiplayer.disconnect.server_full" : null;
    list.m_11314_().add(player);
    if (refused != null) player.f_8906_.m_9942_(Component.m_237115_(refused));
    return player;
  }

  @Override
  public boolean m_6992_() { return listener != null; }

  /** publishServer: listens on the port (all interfaces); false if it cannot be bound. */
  public boolean m_7386_(GameType gameMode, boolean cheats, int port) {
    ServerSocket socket;
    try {
      socket = new ServerSocket(port);
    } catch (IOException e) {
      return false;
    }
    gameType = gameMode;
    allowCommands = cheats;
    this.port = socket.getLocalPort();
    listener = socket;
    // Each connection gets only the status exchange below; the game's listener also takes logins.
    daemon(() -> {
      while (!socket.isClosed()) try {
        Socket client = socket.accept();
        daemon(() -> status(client));
      } catch (IOException closed) {}
    });
    return true;
  }

  /** Stand-in: fires the stopping event, then closes the published port. */
  @Override
  public void stop() {
    super.stop();
    try {
      if (listener != null) listener.close();
    } catch (IOException ignored) {}
  }

  private static void daemon(Runnable task) {
    Thread thread = new Thread(task, "Server connection");
    thread.setDaemon(true);
    thread.start();
  }

  /** Handshake with next state 1, then status request -> JSON, ping -> pong (and close). */
  private void status(Socket socket) {
    try (socket) {
      socket.setSoTimeout(5000);
      DataInputStream in = new DataInputStream(socket.getInputStream()), hello = packet(in);
      if (readVarInt(hello) != 0) return;
      readVarInt(hello);
      hello.skipBytes(readVarInt(hello) + 2);
      if (readVarInt(hello) != 1) return;
      for (int id = 0; id == 0; ) {
        DataInputStream request = packet(in);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        writeVarInt(out, id = readVarInt(request));
        if (id == 0) {
          byte[] json = statusJson().getBytes(StandardCharsets.UTF_8);
          writeVarInt(out, json.length);
          out.write(json);
        } else if (id == 1) out.writeLong(request.readLong());
        else return;
        out = new DataOutputStream(socket.getOutputStream());
        writeVarInt(out, body.size());
        body.writeTo(out);
      }
    } catch (IOException ignored) {}
  }

  /**
   * The reply holds only version, player counts and the motd text; the game's reply also lists a
   * sample of online players, among other fields.
   */
  private String statusJson() {
    var world = SharedConstants.m_183709_();
    return new Gson().toJson(Map.of("version", Map.of("name", world.m_132493_(), "protocol", world.m_132495_()),
        "players", Map.of("max", m_7418_(), "online", m_7416_()), "description", Map.of("text", m_129916_())));
  }

  private static DataInputStream packet(DataInputStream in) throws IOException {
    byte[] body = new byte[readVarInt(in)];
    in.readFully(body);
    return new DataInputStream(new ByteArrayInputStream(body));
  }

  private static int readVarInt(DataInputStream in) throws IOException {
    int value = 0;
    for (int shift = 0; shift <= 28; shift += 7) {
      int b = in.readUnsignedByte();
      value |= (b & 127) << shift;
      if ((b & 128) == 0) return value;
    }
    throw new IOException("VarInt too long");
  }

  private static void writeVarInt(DataOutputStream out, int value) throws IOException {
    for (; (value & -128) != 0; value >>>= 7) out.writeByte(value & 127 | 128);
    out.writeByte(value);
  }
}
