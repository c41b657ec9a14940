/*
 * Lets other code replace the action a Button runs when pressed.
 */
package io.github.brivevio.mcwifipnp.mixin;

import net.minecraft.client.gui.components.Button;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Button.class)
public interface AccessorButton {

    @Mutable
    @Accessor(value = "onPress")
    void setOnPress(Button.OnPress pressable);
}
