/*
 * Copies an array into a new read-only list, throwing NullPointerException through
 * Objects.requireNonNull at the first null element.
 */
package com.evrevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class UnmodifiableList
{
    public static <T> List<T> of(T[] elements)
    {
        ArrayList<T> list = new ArrayList<T>(elements.length);
        for (T element : elements) list.add(Objects.requireNonNull(element));
        return Collections.unmodifiableList(list); 
    }
}
