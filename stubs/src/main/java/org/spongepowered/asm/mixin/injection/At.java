// Stand-in for Mixin 0.8: an injection point.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface At {
    // Only value here; Mixin's At also has target, shift, ordinal and more.
    String value();
}
