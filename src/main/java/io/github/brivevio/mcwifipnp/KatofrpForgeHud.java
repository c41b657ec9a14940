/*
 * Forwards Forge's client-side post-GUI-render event to the HUD, so the panel is drawn after the
 * vanilla interface.
 */
package io.github.brivevio.mcwifipnp;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// Forge 侧 GUI 钩子：在原版 GUI 渲染完成后绘制 KatoFRP HUD。
@Mod.EventBusSubscriber(modid = "mcwifipnp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KatofrpForgeHud {
	private KatofrpForgeHud() {}

	/**
	 * Fires on every frame in which the GUI is rendered.
	 */
	@SubscribeEvent
	public static void renderKatofrpHud(RenderGuiEvent.Post event) {
		KatofrpHud.render(event.getGuiGraphics());
	}
}
