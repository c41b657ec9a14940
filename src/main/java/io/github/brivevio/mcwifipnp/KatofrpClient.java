/*
 * Client-side entry points to the shared service: node lookup, account restore, port settings
 * taken from the config, and starting a room for the integrated server. start posts the tunnel
 * address to chat, then probes that address externally and reports the result. Each step is run
 * back on the client thread.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatoNodes;
import io.github.brivevio.mcwifipnp.katofrp.KatoRoom;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpPorts;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpService;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpWorld;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

/// 客户端侧的 KatoFRP 门面。
final class KatofrpClient {
	static final KatofrpService SERVICE = KatofrpService.instance();
	private KatofrpClient() {}
	static List<KatoNodes.Node> nodes() { return SERVICE.nodes(); }
	static void restore(Minecraft minecraft) { SERVICE.restoreAccount(minecraft.f_91069_.toPath().resolve("config")); }
	static String nodeLabel(String code) {
		List<KatoNodes.Node> nodes = nodes();
		KatoNodes.Node current = KatoNodes.find(nodes, code);
		// A code with no matching node falls back to the selection label built from the node list,
		// with an empty default.
		return current == null ? KatoNodes.selectionLabel(nodes, code, "") : current.label();
	}
	static KatofrpPorts ports(MCWiFiPnPUnit.Config cfg) {
		return new KatofrpPorts(cfg.location.toAbsolutePath().getParent(), cfg.KatofrpRemotePort);
	}
	static void start(Minecraft minecraft, MCWiFiPnPUnit.Config cfg) {
		IntegratedServer server = minecraft.m_91092_();
		// Nothing starts unless an integrated server exists and is published.
		if (server == null || !server.m_6992_()) return;
		minecraft.f_91065_.m_93076_().m_93785_(Component.m_237115_("katofrp.chat.starting"));
		CompletableFuture<KatoRoom.Status> future = KatofrpWorld.open(server, server.m_7010_(), cfg.KatofrpNode, ports(cfg),
			cfg.KatofrpEncryption, cfg.KatofrpCompression, cfg.KatofrpTcpMux);
		// The room id read here lets the callback discard its result if another room has taken
		// over. It is also discarded if the server has changed or the world is no longer owned.
		long requestRoom = SERVICE.status().roomId;
		future.whenComplete((result, error) -> minecraft.execute(() -> {
			if (minecraft.m_91092_() != server || !KatofrpWorld.owns(server)
				|| SERVICE.status().roomId != requestRoom) return;
			if (error != null) {
				minecraft.f_91065_.m_93076_().m_93785_(Component.m_237110_("katofrp.chat.failed", KatofrpService.errorMessage(error)));
			} else {
				minecraft.f_91065_.m_93076_().m_93785_(KatofrpChat.connectedAddress(result.address));
				MinecraftProbe.test(result.address).thenAccept(probe -> minecraft.execute(() -> {
					var latest = SERVICE.status();
					// The probe result is shown only if the same connection is still in the
					// connected phase, so a reconnect in the meantime drops it.
					if (KatofrpWorld.owns(server) && "connected".equals(latest.phase)
						&& result.connectionId == latest.connectionId)
						minecraft.f_91065_.m_93076_().m_93785_(KatofrpChat.externalTest(probe, null));
				}));
			}
		}));
	}
}
