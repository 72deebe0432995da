/*
 * Wraps one item in a read-only list, throwing when the item is null.
 */
package com.evrevel;

import java.util.List;

public final class SingleList
{
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(T item)
    {
        return UnmodifiableList.of((T[]) new Object[]
        {
            item
        });
    }
}
