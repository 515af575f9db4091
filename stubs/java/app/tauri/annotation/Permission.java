/* Stand-in for the Tauri Android runtime's @Permission annotation: an alias for a group of Android permissions. */
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings() default {};
}
