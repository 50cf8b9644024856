package com.cydanex.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe helpers for collections handed in by callers.
 */
public final class CollectionUtils {

    private CollectionUtils(){}

    /**
     * @return the collection itself, or an empty one for null.
     */
    public static <T> Collection<T> getNonEmptyCollection(Collection<T> c){
        // Collections.emptyList() is immutable, so callers must not add to the result.
        return c==null ? Collections.<T>emptyList() : c;
    }

    /**
     * @return the list itself (not a copy), or an empty one for null.
     */
    public static <T> List<T> getNonEmptyList(List<T> l){
        return l==null ? Collections.<T>emptyList() : l;
    }
}
