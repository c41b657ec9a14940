// Stand-in for Minecraft 1.20.1: the game version (name, protocol).
package net.minecraft;

public interface WorldVersion {
  String m_132493_();

  int m_132495_();
}
