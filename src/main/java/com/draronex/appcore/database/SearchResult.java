package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * One page of a table query: the rows of page pageIndex (0-based, pageSize rows a page) and the
 * number of rows that match the query in all pages.
 */
public class SearchResult<T> implements Serializable {
    private T[] data;
    private int pageIndex;
    private int pageSize;
    private int total;

    public T[] getData() {
        return data;
    }

    public void setData(T[] data) {
        this.data = data;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
