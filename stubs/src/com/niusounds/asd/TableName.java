/*
 * Stand-in for the table-name annotation of the com.niusounds.asd SQLite library, which no
 * registry serves here: names the table that rows of the annotated class are stored in. A class
 * without it is stored in a table named after its simple name.
 */
package com.niusounds.asd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableName {
    String value();
}
