/*
 * Declares a runtime-visible annotation holding lists of attributes and properties plus a prepend
 * switch; by default the lists are empty and prepend is false.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectConfig
{
    ConfigAttr[] attrs() default {};
    
    boolean prepend() default false;
    
    ConfigProp[] props() default {};
}
