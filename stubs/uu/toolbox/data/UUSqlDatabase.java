// Stand-in for the uu.toolbox library: declares a database (name, version, model classes) on a UUDatabaseDefinition.
package uu.toolbox.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UUSqlDatabase
{
    String name();

    int version();

    Class<?>[] models();
}
