/*
 * Carries one page of query rows together with the request that produced it and a total row count.
 * The total starts at -1 until setTotalRecords is called, and the page list stays null until
 * setPageResult is called.
 */
package supra.framework.db;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import uu.toolbox.data.UUDataModel;

public class SPQueryPageResult<T extends UUDataModel>
{
    private final SPQueryPageRequest request;
    private int totalRecords;
    private ArrayList<T> pageResult;

    public SPQueryPageResult(@NonNull SPQueryPageRequest request)
    {
        this.request = request;
        // A value of -1 is the marker that no total has been set.
        totalRecords = -1;
    }

    public ArrayList<T> getPageResult()
    {
        return pageResult;
    }

    public SPQueryPageRequest getRequest()
    {
        return request;
    }

    public int getTotalRecords()
    {
        return totalRecords;
    }

    public void setPageResult(ArrayList<T> pageResult)
    {
        this.pageResult = pageResult;
    }

    public void setTotalRecords(int totalRecords)
    {
        this.totalRecords = totalRecords;
    }
}
