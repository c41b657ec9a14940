// Stand-in for Minecraft 1.20.1 (a packet).
package net.minecraft.network.protocol.game;
public class ClientboundUpdateAttributesPacket implements net.minecraft.network.protocol.Packet<Object> {}
