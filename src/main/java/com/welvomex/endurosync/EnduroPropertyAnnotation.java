package com.welvomex.endurosync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * a simple annotation to be used in EnduroSync
 */
@Target({ ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface EnduroPropertyAnnotation {
    // Name of the property that the annotated field corresponds to.
    String propertyName();
}
