/*
 * Describes how one field of a BaseJniMessage subclass is read: its kind, width, position, nested
 * class and signedness.
 */
package com.zennolor.ap.hebd.ford.p2pchk.msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldType {
	
	enum Type {
		String,
		Number,
		Bytes,
		Object
	}
	
	Type type();
	/**
	 * getSize ignores this for Object fields and computes their width from clazz instead; the
	 * shown classes pass -1 there.
	 */
	int size();
	/**
	 * A lower value puts the field earlier in the record.
	 */
	int sortOrder();
	Class<? extends BaseJniMessage> clazz() default BaseJniMessage.class;
	/**
	 * Sign-extends only 1- and 2-byte Number fields.
	 */
	boolean canNegative() default false;
}
