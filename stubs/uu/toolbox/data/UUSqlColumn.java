// Stand-in for the uu.toolbox library: declares a column of a UUDataModel field.
package uu.toolbox.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UUSqlColumn
{
    enum Type
    {
        // The type is taken from the field's Java type.
        DEFAULT(""),
        TEXT("TEXT"),
        INTEGER("INTEGER"),
        INT_8("INTEGER(1)"),
        INT_16("INTEGER(2)"),
        INT_32("INTEGER(4)"),
        INT_64("INTEGER(8)"),
        REAL("REAL"),
        BLOB("BLOB"),
        INTEGER_PRIMARY_KEY_AUTOINCREMENT("INTEGER PRIMARY KEY AUTOINCREMENT");

        private final String sql;

        Type(String sql)
        {
            this.sql = sql;
        }

        @Override
        public String toString()
        {
            return sql;
        }
    }

    String name() default "";

    boolean primaryKey() default false;

    Type type() default Type.DEFAULT;

    int existsInVersion() default 1;
}
