/*
 * An abstract base for a pinned tab, holding its own id and the id of the book it belongs to, with
 * no logic.
 */
package com.dornemex.abi.workbench.model;

/**
 * 工作簿中固定的页签
 */
public abstract class AbstractPinTab {

    private String id;

    private String bookId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
