/*
 * Marks a field as a fixed-length array whose elements sit back to back in the record, taking
 * length times the element width.
 */
package com.zennolor.ap.hebd.ford.p2pchk.msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ArrayType {
    int length();
}
