// Stand-in for Minecraft 1.20.1: Util, only the platform's "open a link".
package net.minecraft;

import java.net.URI;
import java.util.Locale;

public class Util {
  public static OS m_137581_() {
    String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : OS.LINUX;
  }

  public enum OS {
    LINUX, WINDOWS, OSX;

    /** No browser here: the link is printed. */
    public void m_137648_(URI uri) { System.out.println("open " + uri); }
  }
}
