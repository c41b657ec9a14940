// Stand-in for Minecraft 1.20.1: an element of a screen that takes input.
package net.minecraft.client.gui.components.events;

/**
 * Empty, unlike the real interface, which declares the input handlers.
 */
public interface GuiEventListener {}
