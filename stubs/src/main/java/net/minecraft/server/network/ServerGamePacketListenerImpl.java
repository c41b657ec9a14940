// Stand-in for Minecraft 1.20.1: a player's in-game connection handler.
package net.minecraft.server.network;

import java.net.SocketAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
  private final MinecraftServer server;
  private final Connection connection;
  private final ServerPlayer player;

  public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
    this.server = server;
    this.connection = connection;
    this.player = player;
    player.f_8906_ = this;
  }

  public SocketAddress m_264262_() { return connection.m_129523_(); }

  /** disconnect: the player leaves the server. */
  public void m_9942_(Component reason) {
    // Only removes the player from the list; the real method also sends a disconnect packet and
    // closes the connection.
    if (server.m_6846_().m_11314_().remove(player))
      System.out.println(player.m_36316_().getName() + " lost connection: " + reason.getString());
  }
}
