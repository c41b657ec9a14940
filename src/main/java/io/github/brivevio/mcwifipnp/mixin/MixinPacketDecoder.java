/*
 * Measures how many bytes each decoded packet took by saving the buffer's reader index when decode
 * starts and comparing it when decode returns. It then passes the packet, its flow direction and
 * that byte count to PacketTrafficMonitor.record.
 */
package io.github.brivevio.mcwifipnp.mixin;

import io.github.brivevio.mcwifipnp.PacketTrafficMonitor;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.PacketDecoder;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PacketDecoder.class)
public abstract class MixinPacketDecoder {

    /**
     * Holds the reader index from the start of decode, one value per decoder instance, so begin
     * and end must surround a single decode call.
     */
    @Unique
    private int mcwifipnp$readerIndex;

    @Inject(method = "decode", at = @At("HEAD"))
    private void mcwifipnp$begin(ChannelHandlerContext context, ByteBuf input, List<Object> output, CallbackInfo ci) {
        this.mcwifipnp$readerIndex = input.readerIndex();
    }

    @Inject(method = "decode", at = @At("RETURN"))
    private void mcwifipnp$end(ChannelHandlerContext context, ByteBuf input, List<Object> output, CallbackInfo ci) {
        // Skips calls that produced no object or whose last output is not a Packet.
        if (output.isEmpty()) return;
        Object value = output.get(output.size() - 1);
        if (!(value instanceof Packet<?> packet)) return;
        // Example: an index of 10 at entry and 42 at return gives 32 bytes.
        int bytes = input.readerIndex() - this.mcwifipnp$readerIndex;
        PacketTrafficMonitor.record(context, packet, ((PacketDecoderAccessor) this).mcwifipnp$getFlow(), bytes);
    }
}
