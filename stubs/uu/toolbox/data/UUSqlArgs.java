// Stand-in for the uu.toolbox library: a where clause with its arguments (and optional order, limit and bind arguments).
package uu.toolbox.data;

public class UUSqlArgs
{
    public String where;
    public String[] whereArgs;
    public String orderBy;
    public String limit;
    public Object[] bindArgs;
}
