// Stand-in for Minecraft 1.20.1: the client's own player.
package net.minecraft.client.player;

import java.util.UUID;

public class LocalPlayer {
  private final UUID uuid;
  public float maxHealth = 20, absorption;

  public LocalPlayer(UUID uuid) { this.uuid = uuid; }

  public UUID m_20148_() { return uuid; }

  /**
   * Reads a plain field; the game reads the max-health attribute.
   */
  public float m_21233_() { return maxHealth; }

  public float m_6103_() { return absorption; }
}
