/*
 * Builds chat components for the tunnel's connected address and for the result of an external
 * reachability probe. It also reduces an exception chain to one readable message.
 */
package io.github.brivevio.mcwifipnp;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

final class KatofrpChat {
	private KatofrpChat() {}

	static Component connectedAddress(String address) {
		MutableComponent success = Component.m_237115_("katofrp.chat.connectedPrefix")
			.m_130940_(ChatFormatting.GREEN);
		// A null or blank address is shown as "--", but a click copies the raw address, or an
		// empty string when it is null. The text is green and underlined, with a copy hint on
		// hover.
		Component copy = Component.m_237113_(address == null || address.isBlank() ? "--" : address)
			.m_130938_(style -> style.m_131140_(ChatFormatting.GREEN).m_131162_(true)
				.m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD,
					address == null ? "" : address))
				.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
					Component.m_237115_("katofrp.chat.copyAddress"))));
		return success.m_7220_(copy).m_7220_(Component.m_237113_("  "))
			.m_7220_(Component.m_237115_("katofrp.chat.copyAddress").m_130940_(ChatFormatting.GRAY));
	}

	static Component externalTest(MinecraftProbe.Result result, Throwable error) {
		if (error != null) return Component.m_237110_("katofrp.chat.test.external.failed", errorMessage(error))
			.m_130940_(ChatFormatting.RED);
		if (result != null && result.ok()) {
			String version = result.version() == null || result.version().isBlank() ? "--" : result.version();
			String delay = result.delay() == null || result.delay().isBlank() ? "--" : result.delay();
			return Component.m_237110_("katofrp.chat.test.external.ok", result.motd(), result.onlinePlayers(),
				result.maxPlayers(), version, delay).m_130940_(ChatFormatting.GREEN);
		}
		// A failed result with no error text of its own falls back to a fixed reason string.
		String reason = result == null || result.error() == null || result.error().isBlank()
			? "外部测试无返回"
			: result.error();
		return Component.m_237110_("katofrp.chat.test.external.failed", reason)
			.m_130940_(ChatFormatting.RED);
	}

	/**
	 * Walks to the deepest cause and uses its message, or its toString when the message is null or
	 * blank. For example, a wrapper around an exception whose message is "timeout" yields
	 * "timeout".
	 */
	static String errorMessage(Throwable error) {
		Throwable cause = error;
		while (cause.getCause() != null) cause = cause.getCause();
		String message = cause.getMessage();
		return message == null || message.isBlank() ? cause.toString() : message;
	}
}
