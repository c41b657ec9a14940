/*
 * Shows the Open to LAN settings screen for the integrated server's world and edits its per-world
 * Config from MCWiFiPnPUnit.getConfig. Its buttons toggle KatofrpAuto and open the account, node
 * and more-settings screens with this screen as their parent. Start publishes through openToLan
 * and, only on success, closes the screen and may start the tunnel. Cancel saves the config and
 * returns to the screen this one was opened from.
 */
package io.github.brivevio.mcwifipnp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// The Open to LAN screen shown before the world is published.
public final class ShareToLanScreenNew extends Screen {
  private final Screen lastScreen;
  private final MCWiFiPnPUnit.Config cfg;

  public ShareToLanScreenNew(Screen lastScreen) {
    super(Component.m_237115_("mcwifipnp.gui.title"));
    this.lastScreen = lastScreen;
    // This is the cached Config that getConfig keeps per server, so edits made here are seen by
    // every other holder for the same server even before they are saved.
    this.cfg = MCWiFiPnPUnit.getConfig(Minecraft.m_91087_().m_91092_());
  }

  @Override
  protected void m_7856_() {
    // Restores the saved account, so the sign-in is known when Start decides on the tunnel.
    KatofrpClient.restore(f_96541_);
    // For example, a width of 400 gives left 45, which centers the 310-pixel column of controls.
    int left = f_96543_ / 2 - 155, top = f_96544_ / 4 + 24;
    m_142416_(CycleButton.m_168916_(cfg.KatofrpAuto)
        .m_168936_(left, top, 150, 20, Component.m_237115_("katofrp.gui.enabled"), (button, value) -> cfg.KatofrpAuto = value));
    m_142416_(Button.m_253074_(Component.m_237115_("katofrp.account.title"), button -> f_96541_.m_91152_(new KatofrpAccountScreen(this)))
        .m_252987_(left + 160, top, 150, 20).m_253136_());
    m_142416_(new KatofrpNodeButton(this, left, top + 24, 310, cfg));
    m_142416_(Button.m_253074_(Component.m_237115_("katofrp.gui.more"), button -> f_96541_.m_91152_(new KatofrpSettingsScreen(this, cfg)))
        .m_252987_(left, top + 48, 310, 20).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237115_("mcwifipnp.gui.start"), button -> start())
        .m_252987_(left, f_96544_ - 28, 150, 20).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
        .m_252987_(left + 160, f_96544_ - 28, 150, 20).m_253136_());
  }

  /** Publishes and closes the screen; a failed publish keeps it open so settings can be changed. */
  private void start() {
    // openToLan has already saved the config and reported the result in chat; a false return
    // leaves this screen open.
    if (!MCWiFiPnPUnit.openToLan(f_96541_, cfg)) return;
    f_96541_.m_91152_(null);
    if (cfg.KatofrpAuto && KatofrpClient.SERVICE.signedIn()) KatofrpClient.start(f_96541_, cfg);
  }

  @Override
  public void m_7379_() {
    MCWiFiPnPUnit.saveConfig(cfg);
    f_96541_.m_91152_(lastScreen);
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    m_280273_(graphics);
    graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 50, 0xFFFFFF);
    super.m_88315_(graphics, mouseX, mouseY, delta);
  }
}
