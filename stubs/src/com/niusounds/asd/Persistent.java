/*
 * Stand-in for the column annotation of the com.niusounds.asd SQLite library, which no registry
 * serves here: the annotated field is stored in a column of the same name. Fields without it are
 * not stored.
 */
package com.niusounds.asd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Persistent {
}
