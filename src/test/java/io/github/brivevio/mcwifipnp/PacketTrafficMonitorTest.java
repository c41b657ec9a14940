package io.github.brivevio.mcwifipnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import org.junit.jupiter.api.Test;

/// Packets recorded as the packet mixins record them, on a real loopback channel, and where they show.
class PacketTrafficMonitorTest {
	/** A packet no rule lists; its name puts it in the chat category. */
	static final class ClientboundBossEventPacket implements Packet<Object> {}
	/** The game sends the move packet only as its nested subclasses. */
	static final class Pos extends ServerboundMovePlayerPacket {}
	static final class Rot extends ServerboundMovePlayerPacket {}

	@Test
	void gamePacketsAreCountedByTheirRulesAndShown() throws Exception {
		KatofrpHudTest.boot(null);
		Harness.run("click Open to LAN", "click Start LAN World");
		// One event-loop thread is enough for a single loopback connection.
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			// A real TCP pair gives the connection an Inet remote address; the LocalAddress used
			// below stands for the local player's in-memory link, which is not counted.
			Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInboundHandlerAdapter()).bind(InetAddress.getLoopbackAddress(), 0).sync().channel();
			Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.handler(new ChannelInboundHandlerAdapter()).connect(server.localAddress()).sync().channel();
			ChannelHandlerContext context = channel.pipeline().firstContext();
			// What MixinConnection binds, and the state the game's connection is in once playing.
			Connection connection = new Connection(channel.remoteAddress());
			channel.attr(PacketTrafficMonitor.CONNECTION_ATTRIBUTE).set(connection);
			channel.attr(Connection.f_129461_).set(ConnectionProtocol.PLAY);
			// Sent: 1500 + 10 + 40 + 7 = 1557 bytes over 4 packets. Received: the 500-byte packet,
			// because its flow is serverbound.
			PacketTrafficMonitor.record(context, new ClientboundLevelChunkWithLightPacket(), PacketFlow.CLIENTBOUND, 1500);
			PacketTrafficMonitor.record(context, new ClientboundLevelChunkWithLightPacket(), PacketFlow.SERVERBOUND, 500);
			PacketTrafficMonitor.record(context, new ClientboundForgetLevelChunkPacket(), PacketFlow.CLIENTBOUND, 10);
			PacketTrafficMonitor.record(context, new ClientboundAddPlayerPacket(), PacketFlow.CLIENTBOUND, 40);
			PacketTrafficMonitor.record(context, new ClientboundBossEventPacket(), PacketFlow.CLIENTBOUND, 7);
			// Not counted: no bytes, a login-state packet, the local player's in-memory connection.
			PacketTrafficMonitor.record(context, new ClientboundAddPlayerPacket(), PacketFlow.CLIENTBOUND, 0);
			channel.attr(Connection.f_129461_).set(ConnectionProtocol.LOGIN);
			PacketTrafficMonitor.record(context, new ClientboundAddPlayerPacket(), PacketFlow.CLIENTBOUND, 100_000);
			channel.attr(Connection.f_129461_).set(ConnectionProtocol.PLAY);
			channel.attr(PacketTrafficMonitor.CONNECTION_ATTRIBUTE).set(new Connection(new LocalAddress("memory")));
			PacketTrafficMonitor.record(context, new ClientboundAddPlayerPacket(), PacketFlow.CLIENTBOUND, 100_000);
			channel.attr(PacketTrafficMonitor.CONNECTION_ATTRIBUTE).set(connection);

			// Past the half second for which a snapshot is reused.
			Thread.sleep(600);
			PacketTrafficMonitor.Snapshot snapshot = PacketTrafficMonitor.snapshot();
			assertEquals(List.of(1557L, 500L, 4L, 1L), List.of(snapshot.sentBytes(), snapshot.receivedBytes(), snapshot.sentPackets(), snapshot.receivedPackets()));
			// Only the clientbound chunk data is a chunk; the forget packet is a CHUNK packet all the same.
			assertEquals(List.of(1L, 1500L, 1500L), List.of(snapshot.chunks().chunks(), snapshot.chunks().bytes(), snapshot.chunks().largestPacketBytes()));
			// CHUNK 1510 is the chunk data plus the 10-byte forget packet; categories with no
			// traffic are filtered out.
			assertEquals(List.of("CHUNK 1510/500", "ENTITY 40/0", "CHAT 7/0"), snapshot.categories().stream()
				.filter(c -> c.sentBytes() + c.receivedBytes() > 0).map(c -> c.category() + " " + c.sentBytes() + "/" + c.receivedBytes()).toList());
			List<String> types = snapshot.packetTypes().stream().map(t -> t.packetName() + " " + t.category()).toList();
			assertTrue(types.contains("ClientboundAddPlayerPacket ENTITY") && types.contains("ClientboundBossEventPacket CHAT"), types.toString());

			String room = Harness.run("esc", "click Open to LAN", "scroll -6", "screen", "scroll -6", "screen", "scroll -6", "screen");
			assertTrue(room.contains("Sent / received: 1.5 KiB / 500 B") && room.contains("Chunks: 1 个包，累计 1.5 KiB") && room.contains("Chunks ↓ 0 B/s / 500 B")
				&& room.contains("↑ ↑AddPlayer 0 B/s / 40 B / 1 包"), room);
			// Each line, header and section sits below the one before it, with no empty row.
			int last = Integer.MAX_VALUE;
			for (String line : room.split("\n")) {
				// Only text at x 58 or 63 belongs to the room's rows; in "text 58,120 ...", split
				// on space and comma, the third token is y.
				if (!line.matches("text (58|63),.*")) continue;
				int y = Integer.parseInt(line.split("[ ,]")[2]);
				// y at or above the last value starts a new screen dump after scrolling; otherwise
				// consecutive rows must be 10 to 20 px apart.
				assertTrue(y <= last || y - last >= 10 && y - last <= 20, line);
				last = y;
			}
			assertTrue(Harness.run("esc", "hud").contains("Traffic: ↑ 1.5 KiB  ↓ 500 B"));

			// Both forms of a type first seen since the last sample share one row, with their rate.
			PacketTrafficMonitor.record(context, new Pos(), PacketFlow.SERVERBOUND, 300);
			PacketTrafficMonitor.record(context, new Rot(), PacketFlow.SERVERBOUND, 200);
			Thread.sleep(600);
			assertEquals(List.of("ServerboundMovePlayerPacket 500 2 true"), PacketTrafficMonitor.snapshot().packetTypes().stream()
				.filter(t -> t.packetName().contains("Move")).map(t -> t.packetName() + " " + t.bytes() + " " + t.packets() + " " + (t.bytesPerSecond() > 0)).toList());

			// Once the world stops, there is no session to record into.
			Harness.run("quit");
			// This packet must be dropped, because quitting ended the session.
			PacketTrafficMonitor.record(context, new ClientboundAddPlayerPacket(), PacketFlow.CLIENTBOUND, 40);
			assertFalse(PacketTrafficMonitor.snapshot().active());
		} finally {
			// Shuts down the event loop so its threads do not outlive the test.
			group.shutdownGracefully();
		}
	}
}
