// Stand-in for Minecraft 1.20.1: the packet decoder (no packet registry, so nothing is decoded).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import java.util.List;
import net.minecraft.network.protocol.PacketFlow;

public class PacketDecoder extends ChannelInboundHandlerAdapter {
  private final PacketFlow flow;

  public PacketDecoder(PacketFlow flow) { this.flow = flow; }

  protected void decode(ChannelHandlerContext context, ByteBuf input, List<Object> output) {}
}
