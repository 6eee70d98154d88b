package com.welvomex.endurosync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)   // can only be applied to classes.
@Retention(RetentionPolicy.RUNTIME) // make the annotation accessible at runtime via reflection.
public @interface EnduroClassAnnotation {
    /**
     * local name of the model class; EnduroModel joins it to the model namespace to form the class
     * uri.
     */
    String className();
}
