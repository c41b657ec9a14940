// Stand-in for Mixin 0.8: marks a mixin and its target classes.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    /**
     * Lacks targets, priority and remap, which Mixin's own Mixin has.
     */
    Class<?>[] value() default {};
}
