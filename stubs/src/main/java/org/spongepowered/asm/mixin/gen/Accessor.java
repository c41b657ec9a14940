// Stand-in for Mixin 0.8: a generated getter or setter of a target field.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Accessor {
    /** The field name; empty derives it from the method name. */
    String value() default "";
}
