// Stand-in for Minecraft 1.20.1: the game modes.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

public enum GameType {
  SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

  private final String name;

  GameType(String name) { this.name = name; }

  public String m_46405_() { return name; }

  public Component m_151500_() { return Component.m_237115_("selectWorld.gameMode." + name); }

  /** byName: unknown names give SURVIVAL. */
  public static GameType m_46400_(String name) {
    for (GameType type : values()) if (type.name.equals(name)) return type;
    return SURVIVAL;
  }
}
