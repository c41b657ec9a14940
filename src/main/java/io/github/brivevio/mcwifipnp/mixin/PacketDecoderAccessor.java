/*
 * Exposes the decoder's flow field, which MixinPacketDecoder reads to record each packet's
 * direction.
 */
package io.github.brivevio.mcwifipnp.mixin;

import net.minecraft.network.PacketDecoder;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PacketDecoder.class)
public interface PacketDecoderAccessor {

    @Accessor("flow")
    PacketFlow mcwifipnp$getFlow();
}
