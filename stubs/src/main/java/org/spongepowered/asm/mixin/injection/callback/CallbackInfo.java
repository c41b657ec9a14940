// Stand-in for Mixin 0.8: the callback handle passed to @Inject methods.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Empty, unlike Mixin's, which has cancel and isCancelled.
 */
public class CallbackInfo {
}
