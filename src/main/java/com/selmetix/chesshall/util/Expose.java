/*
 * Runtime-retained field annotation that JsonUtils reads through reflection; a non-empty
 * SerializedName replaces the Java field name as the JSON key.
 */
package com.selmetix.chesshall.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Expose {
	// With the empty default, JsonUtils keeps the field's own name as the key.
	String SerializedName() default "";
}
