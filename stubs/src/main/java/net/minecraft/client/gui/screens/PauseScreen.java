// Stand-in for Minecraft 1.20.1: the pause menu, with only "Back to Game" and "Open to LAN".
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
  public PauseScreen() { super(Component.m_237115_("menu.game")); }

  @Override
  protected void m_7856_() {
    m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), button -> f_96541_.m_91152_(null))
      .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
    // Vanilla opens its own LAN screen here; the mod replaces this handler.
    Button lan = m_142416_(Button.m_253074_(Component.m_237115_("menu.shareToLan"), button -> {})
      .m_252987_(f_96543_ / 2 + 4, f_96544_ / 4 + 80, 98, 20).m_253136_());
    IntegratedServer server = f_96541_.m_91092_();
    lan.f_93623_ = server != null && !server.m_6992_();
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 40, 0xFFFFFF);
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
  }
}
