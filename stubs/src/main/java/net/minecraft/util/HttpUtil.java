// Stand-in for Minecraft 1.20.1: port helpers.
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public class HttpUtil {
  /** isPortAvailable: tries to bind the port. */
  public static boolean m_257796_(int port) {
    if (port < 0 || port > 65535) return false;
    try (ServerSocket socket = new ServerSocket(port)) {
      return socket.getLocalPort() == port;
    } catch (IOException e) {
      return false;
    }
  }

  /** getAvailablePort: a free port from the system, 25564 if none. */
  public static int m_13939_() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      return 25564;
    }
  }
}
