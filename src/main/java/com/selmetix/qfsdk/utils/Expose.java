/*
 * Field marker for JsonUtils that supplies a JSON key to use instead of the field name; an empty
 * value keeps the field name.
 */
package com.selmetix.qfsdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {
    String SerializedName() default "";
}
