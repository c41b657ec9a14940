/*
 * Keeps each Connection stored on its Netty channel as an attribute while the channel is active,
 * so code holding only a ChannelHandlerContext can look it up through
 * PacketTrafficMonitor.CONNECTION_ATTRIBUTE.
 */
package io.github.brivevio.mcwifipnp.mixin;

import io.github.brivevio.mcwifipnp.PacketTrafficMonitor;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class MixinConnection {

    /**
     * Runs at the end of channelActive, so the attribute is set only after the connection's own
     * activation logic has finished.
     */
    @Inject(method = "channelActive", at = @At("TAIL"))
    private void mcwifipnp$bind(ChannelHandlerContext context, CallbackInfo ci) {
        context.channel().attr(PacketTrafficMonitor.CONNECTION_ATTRIBUTE).set((Connection) (Object) this);
    }

    /**
     * Cleared at the start of channelInactive, so lookups made during or after shutdown get null
     * instead of a closing connection.
     */
    @Inject(method = "channelInactive", at = @At("HEAD"))
    private void mcwifipnp$unbind(ChannelHandlerContext context, CallbackInfo ci) {
        context.channel().attr(PacketTrafficMonitor.CONNECTION_ATTRIBUTE).set(null);
    }
}
