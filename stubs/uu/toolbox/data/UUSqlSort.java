// Stand-in for the uu.toolbox library: one column of a sort clause.
package uu.toolbox.data;

public class UUSqlSort
{
    public String column;
    public boolean ascending;
}
