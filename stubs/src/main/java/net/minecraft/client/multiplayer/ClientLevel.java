// Stand-in for Minecraft 1.20.1: the client's world, keeping the entities it shows.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel {
  public final List<Object> entities = new ArrayList<>();

  public int m_104813_() { return entities.size(); }
}
