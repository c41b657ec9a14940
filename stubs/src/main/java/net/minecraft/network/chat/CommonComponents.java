// Stand-in for Minecraft 1.20.1: shared button and option texts.
package net.minecraft.network.chat;

public class CommonComponents {
  public static final Component f_130653_ = Component.m_237115_("options.on"), f_130654_ = Component.m_237115_("options.off"),
    f_130655_ = Component.m_237115_("gui.done"), f_130656_ = Component.m_237115_("gui.cancel"), f_130660_ = Component.m_237115_("gui.back");
}
