/*
 * Field annotation kept at runtime so reflection can read it; contentClass takes a class and
 * defaults to Object.class.
 */
package net.dorrilin.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoBundle
{
    Class contentClass() default Object.class;
}
