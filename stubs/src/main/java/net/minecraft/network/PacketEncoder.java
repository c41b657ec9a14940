// Stand-in for Minecraft 1.20.1: the packet encoder (no packet registry, so nothing is written).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class PacketEncoder extends ChannelOutboundHandlerAdapter {
  private final PacketFlow flow;

  public PacketEncoder(PacketFlow flow) { this.flow = flow; }

  protected void encode(ChannelHandlerContext context, Packet<?> packet, ByteBuf output) {}
}
