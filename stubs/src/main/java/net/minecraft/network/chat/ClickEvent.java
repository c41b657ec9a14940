// Stand-in for Minecraft 1.20.1: a chat click event.
package net.minecraft.network.chat;

public record ClickEvent(Action m_130622_, String m_130623_) {
  public enum Action { COPY_TO_CLIPBOARD }
}
