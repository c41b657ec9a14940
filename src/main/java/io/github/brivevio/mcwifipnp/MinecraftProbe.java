/*
 * Checks whether a Minecraft server is reachable at "host:port" by performing the status handshake
 * over a plain socket off the calling thread. test splits the address and starts the asynchronous
 * ping. ping writes the handshake and status request, then reads and parses the JSON reply using
 * the VarInt helpers. Any I/O or runtime error during the ping becomes a Result with ok set to
 * false and a fixed message instead of a failed future.
 */
package io.github.brivevio.mcwifipnp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;

final class MinecraftProbe {
  private MinecraftProbe() {}

  record Result(boolean ok, String motd, int onlinePlayers, int maxPlayers, String version,
      String delay, String error) {}

  static CompletableFuture<Result> test(String address) {
    // Splitting at the last colon keeps bracketed IPv6 hosts such as "[::1]:25565" intact; the
    // brackets are then removed.
    int colon = address.lastIndexOf(':');
    String host = address.substring(0, colon).replace("[", "").replace("]", "");
    int port = Integer.parseInt(address.substring(colon + 1));
    int protocol = SharedConstants.m_183709_().m_132495_();
    // Runs on the common fork-join pool. Parse errors in the address above are thrown by the
    // caller, not by the future.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return ping(host, port, protocol);
      } catch (IOException | RuntimeException failure) {
        return new Result(false, "", 0, 0, "", "", "公网 Minecraft 状态查询失败");
      }
    });
  }

  private static Result ping(String host, int port, int protocol) throws IOException {
    try (Socket socket = new Socket()) {
      // Timing starts before connect, so the reported delay includes connection setup as well as
      // the round trip.
      long started = System.nanoTime();
      socket.connect(new InetSocketAddress(host, port), 4000);
      socket.setSoTimeout(4000);
      DataOutputStream output = new DataOutputStream(socket.getOutputStream());
      // Handshake with next state "status", followed by an empty status request.
      ByteArrayOutputStream handshake = new ByteArrayOutputStream();
      DataOutputStream packet = new DataOutputStream(handshake);
      // Handshake fields in order: packet id 0, protocol version, length-prefixed UTF-8 host,
      // unsigned short port, and next state 1 for status.
      writeVarInt(packet, 0);
      writeVarInt(packet, protocol);
      byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
      writeVarInt(packet, hostBytes.length);
      packet.write(hostBytes);
      packet.writeShort(port);
      writeVarInt(packet, 1);
      writeVarInt(output, handshake.size());
      handshake.writeTo(output);
      // The status request is a one-byte frame containing only packet id 0.
      output.writeByte(1);
      output.writeByte(0);
      output.flush();

      DataInputStream input = new DataInputStream(socket.getInputStream());
      int length = readVarInt(input);
      // Bounds the frame so a bad length cannot allocate an oversized buffer.
      if (length < 2 || length > 65536) throw new IOException("Invalid Minecraft status length");
      byte[] body = new byte[length];
      input.readFully(body);
      DataInputStream response = new DataInputStream(new ByteArrayInputStream(body));
      if (readVarInt(response) != 0) throw new IOException("Unexpected Minecraft status packet");
      int jsonLength = readVarInt(response);
      // The declared JSON length must account for exactly the rest of the frame.
      if (jsonLength < 2 || jsonLength != response.available())
        throw new IOException("Invalid Minecraft status JSON");
      byte[] jsonBytes = new byte[jsonLength];
      response.readFully(jsonBytes);
      JsonObject root = JsonParser.parseString(new String(jsonBytes, StandardCharsets.UTF_8)).getAsJsonObject();
      JsonObject players = root.getAsJsonObject("players");
      Component motdComponent = Component.Serializer.m_130691_(root.get("description"));
      String motd = motdComponent == null ? "" : motdComponent.getString();
      return new Result(true, motd, players.get("online").getAsInt(),
          players.get("max").getAsInt(), root.getAsJsonObject("version").get("name").getAsString(),
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) + "ms", "");
    }
  }

  /**
   * Writes 7 bits per byte, lowest first, setting the high bit while more follow. For example, 300
   * is written as 0xAC 0x02. The unsigned shift ends negative values after five bytes.
   */
  private static void writeVarInt(DataOutputStream output, int value) throws IOException {
    while ((value & -128) != 0) {
      output.writeByte(value & 127 | 128);
      value >>>= 7;
    }
    output.writeByte(value);
  }

  /**
   * Accepts at most five bytes (shifts 0 to 28). A fifth byte that still has its continuation bit
   * set is rejected.
   */
  private static int readVarInt(DataInputStream input) throws IOException {
    int value = 0;
    for (int shift = 0; shift <= 28; shift += 7) {
      int current = input.readUnsignedByte();
      value |= (current & 127) << shift;
      if ((current & 128) == 0) return value;
    }
    throw new IOException("Invalid Minecraft VarInt");
  }
}
