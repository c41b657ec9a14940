// Stand-in for Mixin 0.8: an accessor whose target field loses its final modifier.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Mutable {
}
