// Stand-in for Minecraft 1.20.1: the protocol state of a connection.
package net.minecraft.network;

public enum ConnectionProtocol { HANDSHAKING, PLAY, STATUS, LOGIN }
