/*
 * Stand-in for the primary-key annotation of the com.niusounds.asd SQLite library, which no
 * registry serves here: marks the @Persistent field (or fields, together) that make the table's
 * primary key. See SQLiteDAO for how a single whole-number key is assigned.
 */
package com.niusounds.asd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
