// Stand-in for Minecraft 1.20.1: a player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
  public ServerGamePacketListenerImpl f_8906_;
  /** Latency in ms. */
  public int f_8943_;
  private final GameProfile profile;

  public ServerPlayer(GameProfile profile) { this.profile = profile; }

  public GameProfile m_36316_() { return profile; }

  public UUID m_20148_() { return profile.getId(); }
}
