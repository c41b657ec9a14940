// Stand-in for the home router's UPnP gateway (IGD): TCP port mappings kept in memory, no network traffic.
package stubs.upnp;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Gateway {
  private static final Set<Integer> TCP = ConcurrentHashMap.newKeySet();

  private Gateway() {}

  /** Maps the port on the router to this machine; an existing mapping is kept. */
  public static boolean openPortTCP(int port) {
    // Only the range is checked; a real gateway can refuse mappings.
    if (port < 1 || port > 65535) return false;
    TCP.add(port);
    return true;
  }

  public static boolean closePortTCP(int port) { return TCP.remove(port); }

  public static boolean isMappedTCP(int port) { return TCP.contains(port); }

  /** The router's public address, from system property upnp.externalIp. */
  public static String getExternalIP() { return System.getProperty("upnp.externalIp", "127.0.0.1"); }
}
