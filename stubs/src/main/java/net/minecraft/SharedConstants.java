// Stand-in for Minecraft 1.20.1: the current version, 1.20.1 with protocol 763.
package net.minecraft;

public class SharedConstants {
  private static final WorldVersion VERSION = new WorldVersion() {
    public String m_132493_() { return "1.20.1"; }

    public int m_132495_() { return 763; }
  };

  public static WorldVersion m_183709_() { return VERSION; }
}
