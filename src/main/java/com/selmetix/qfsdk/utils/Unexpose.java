/*
 * Field marker that JsonUtils checks at runtime to leave the field out of both writing and reading
 * JSON.
 */
package com.selmetix.qfsdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Unexpose {
}
