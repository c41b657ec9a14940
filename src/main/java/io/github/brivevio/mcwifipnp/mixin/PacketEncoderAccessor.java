/*
 * Exposes the encoder's flow field in the same way that PacketDecoderAccessor exposes the
 * decoder's, giving the direction on the sending side.
 */
package io.github.brivevio.mcwifipnp.mixin;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 数据包编码器直接访问器
 * <p>
 * 用于获取包传输方向
 */
@Mixin(PacketEncoder.class)
public interface PacketEncoderAccessor {

    @Accessor("flow")
    PacketFlow mcwifipnp$getFlow();
}
