/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.annotation.Tables): names the
 * tables that a repository method reads and those it changes.
 */
package com.calvodex.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Tables {

    String[] read() default {};

    String[] modify() default {};

    /** Whether the read is made without checking the user's permission on the read tables. */
    boolean ignoreReadCheck() default false;
}
