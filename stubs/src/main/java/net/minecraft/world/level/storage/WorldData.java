// Stand-in for Minecraft 1.20.1: a world's saved settings.
package net.minecraft.world.level.storage;

public interface WorldData {
  boolean m_5468_();
}
