/*
 * Hooks two Forge client events: after a pause screen initializes, each button whose label equals
 * the menu.shareToLan text gets a new press action and an enabled state. When a server stops, its
 * KatofrpWorld state, UPnP mapping and packet traffic monitor are shut down, in that order.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatofrpWorld;
import io.github.brivevio.mcwifipnp.mixin.AccessorButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// The mod's entry: replaces the pause screen's Open to LAN action and cleans up when the world stops.
@Mod("mcwifipnp")
@Mod.EventBusSubscriber(modid = "mcwifipnp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MCWiFiPnP {

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (!(event.getScreen() instanceof PauseScreen pause)) return;
		Component shareToLan = Component.m_237115_("menu.shareToLan");
		for (GuiEventListener widget : event.getListenersList()) {
			// The match is by label text, so every button carrying that translation text gets the
			// new action, not just the first one found.
			if (!(widget instanceof Button button) || !shareToLan.equals(button.m_6035_())) continue;
			((AccessorButton) button).setOnPress(b -> {
				Minecraft client = Minecraft.m_91087_();
				IntegratedServer server = client.m_91092_();
				// The target screen is chosen on each press rather than at init, so it follows the
				// server's m_6992_ state at the moment of the click.
				client.m_91152_(server != null && server.m_6992_() ? new KatofrpRoomScreen(pause) : new ShareToLanScreenNew(pause));
			});
			// Vanilla disables the button once published; in singleplayer it stays enabled to reach the room screen.
			button.f_93623_ = Minecraft.m_91087_().m_91092_() != null;
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		MinecraftServer server = event.getServer();
		KatofrpWorld.close(server);
		// Passing false closes the router mapping only when Gateway still reports the port as
		// mapped, so an unmapped port is left alone.
		MCWiFiPnPUnit.updateMapping(server, false);
		PacketTrafficMonitor.stop();
	}
}
