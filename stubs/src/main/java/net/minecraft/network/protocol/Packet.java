// Stand-in for Minecraft 1.20.1: a network packet (no codec or listener here).
package net.minecraft.network.protocol;

public interface Packet<T> {}
