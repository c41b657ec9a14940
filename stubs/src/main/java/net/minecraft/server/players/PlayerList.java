// Stand-in for Minecraft 1.20.1: the server's players and whitelist.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
  /** maxPlayers, public and non-final as the mod's access transformer makes it. */
  public int f_11193_;
  /** Stand-in: the names on the whitelist, and the local host's name (always allowed). */
  public final Set<String> whiteList = ConcurrentHashMap.newKeySet();
  public volatile String host;
  private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
  private boolean doWhiteList;

  public PlayerList(int maxPlayers) { f_11193_ = maxPlayers; }

  public List<ServerPlayer> m_11314_() { return players; }

  public void m_6628_(boolean whiteList) { doWhiteList = whiteList; }

  public boolean m_5764_(GameProfile profile) {
    return !doWhiteList || profile.getName().equals(host) || whiteList.contains(profile.getName());
  }
}
