package app.zenrovia.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for turning Android collections into plain Java ones.
 */
public class CollectionUtils {

    /**
     * Returns the values of the sparse array as a list, in ascending key order, so the list
     * position of a value equals its index for {@link SparseArray#keyAt(int)}.
     */
    public static <T> List<T> asList(SparseArray<T> sparseArray) {
        // Sized to the element count up front, so adding never grows the list.
        List<T> list = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            // Null values become null entries; an empty array gives an empty list.
            list.add(sparseArray.valueAt(i));
        }
        return list;
    }
}
