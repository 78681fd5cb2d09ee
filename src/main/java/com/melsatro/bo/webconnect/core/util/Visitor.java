package com.melsatro.bo.webconnect.core.util;

/**
 * A visitor pattern class, which will visit data items.
 * 
 */
public interface Visitor<T> {
    
    /**
     * This method will be called to visit a data item.
     * 
     * @param item
     *            data of the item.
     */
    void visit(T item);
}
