/*
 * Holds paging parameters for a query: a row offset, a row limit and an ordered list of sort
 * columns. The no-argument constructor starts at offset 0 with a limit of 50. The sort list is
 * created once and never replaced. getSortBy returns that same list, so changes a caller makes to
 * it also change the request.
 */
package supra.framework.db;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import uu.toolbox.data.UUSqlSort;

public class SPQueryPageRequest
{
    private int offset;
    private int limit;
    private final ArrayList<UUSqlSort> sortBy;

    public SPQueryPageRequest()
    {
        this(0, 50);
    }

    public SPQueryPageRequest(int offset, int limit)
    {
        sortBy = new ArrayList<>();
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * Appends a sort column, so a column already in the list can be added again.
     */
    public void addSortBy(@NonNull String column, boolean ascending)
    {
        UUSqlSort sort = new UUSqlSort();
        sort.column = column;
        sort.ascending = ascending;
        sortBy.add(sort);
    }

    public void clearSortBy()
    {
        sortBy.clear();
    }

    public int getLimit()
    {
        return limit;
    }

    public int getOffset()
    {
        return offset;
    }

    public ArrayList<UUSqlSort> getSortBy()
    {
        return sortBy;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * Replaces every existing sort with this one column by clearing the list first.
     */
    public void setSingleSortBy(@NonNull String column, boolean ascending)
    {
        clearSortBy();
        addSortBy(column, ascending);
    }
}
