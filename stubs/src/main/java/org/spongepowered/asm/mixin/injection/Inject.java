// Stand-in for Mixin 0.8: a callback injected into target methods.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    /**
     * No cancellable, unlike Mixin's Inject, so cancelling injections cannot be declared.
     */
    String[] method() default {};

    At[] at();
}
