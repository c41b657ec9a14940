package io.github.brivevio.mcwifipnp.mixin;

import io.github.brivevio.mcwifipnp.PacketTrafficMonitor;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures each outgoing packet's encoded size and hands it to PacketTrafficMonitor.
 */
@Mixin(PacketEncoder.class)
public abstract class MixinPacketEncoder {

    /**
     * Writer index at the start of the current encode call; one per encoder, which serves a single
     * channel.
     */
    @Unique
    private int mcwifipnp$writerIndex;

    @Inject(method = "encode", at = @At("HEAD"))
    private void mcwifipnp$begin(ChannelHandlerContext context, Packet<?> packet, ByteBuf output, CallbackInfo ci) {
        // The buffer may already hold bytes, so the size is taken as a difference: index 5 here
        // and 37 at return gives 32 bytes.
        this.mcwifipnp$writerIndex = output.writerIndex();
    }

    /**
     * Runs on a normal return only; a packet that failed to encode throws and is not counted.
     */
    @Inject(method = "encode", at = @At("RETURN"))
    private void mcwifipnp$end(ChannelHandlerContext context, Packet<?> packet, ByteBuf output, CallbackInfo ci) {
        // Bytes written by this call: packet id plus body.
        int bytes = output.writerIndex() - this.mcwifipnp$writerIndex;
        // The flow is read through the accessor, which exposes the encoder's field.
        PacketTrafficMonitor.record(context, packet, ((PacketEncoderAccessor) this).mcwifipnp$getFlow(), bytes);
    }
}
