// Stand-in for Minecraft 1.20.1: a player's network connection (no pipeline).
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.local.LocalAddress;
import io.netty.util.AttributeKey;
import java.net.SocketAddress;

public class Connection extends ChannelInboundHandlerAdapter {
  public static final AttributeKey<ConnectionProtocol> f_129461_ = AttributeKey.valueOf("protocol");
  private final SocketAddress address;

  public Connection(SocketAddress address) { this.address = address; }

  public SocketAddress m_129523_() { return address; }

  /** isMemoryConnection: the local player's in-memory channel. */
  public boolean m_129531_() { return address instanceof LocalAddress; }
}
