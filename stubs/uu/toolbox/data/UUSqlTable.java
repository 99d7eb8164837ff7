// Stand-in for the uu.toolbox library: declares the table of a UUDataModel; an empty name derives it from the class name.
package uu.toolbox.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UUSqlTable
{
    String tableName() default "";
}
