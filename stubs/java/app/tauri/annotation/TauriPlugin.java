/* Stand-in for the Tauri Android runtime's @TauriPlugin annotation: the permission aliases a plug-in declares. */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {
    Permission[] permissions() default {};
}
