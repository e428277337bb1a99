/*
 * Holds attendance totals, a status string and a map from category ID to CategoryStats, and offers
 * two filtered views of that map. getCategoryStatusSports and getCategoryStatusSocial each build a
 * fresh map with only the entries whose key is in a fixed ID set, so they never change the stored
 * map. The views hold the same CategoryStats objects as the stored map, not copies.
 */
package app.zenrovia.network.dto;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZenroviaStatusDTO {
    private Integer attendedEventCount;
    private Integer attendedCategoryCount;
    private String zenroviaStatus;
    private Map<Long, CategoryStats> categoryStatus;

    public Integer getAttendedEventCount() {
        return attendedEventCount;
    }

    public void setAttendedEventCount(Integer attendedEventCount) {
        this.attendedEventCount = attendedEventCount;
    }

    public Integer getAttendedCategoryCount() {
        return attendedCategoryCount;
    }

    public void setAttendedCategoryCount(Integer attendedCategoryCount) {
        this.attendedCategoryCount = attendedCategoryCount;
    }

    public String getZenroviaStatus() {
        return zenroviaStatus;
    }

    public void setZenroviaStatus(String zenroviaStatus) {
        this.zenroviaStatus = zenroviaStatus;
    }

    public Map<Long, CategoryStats> getCategoryStatus() {
        return categoryStatus;
    }

    /**
     * Throws NullPointerException if categoryStatus was never set, because the filter calls
     * entrySet on it.
     */
    public Map<Long, CategoryStats> getCategoryStatusSports() {
        return getByValueSports(categoryStatus);
    }

    public Map<Long, CategoryStats> getCategoryStatusSocial() {
        return getByValueSocial(categoryStatus);
    }

    public void setCategoryStatus(Map<Long, CategoryStats> categoryStatus) {
        this.categoryStatus = categoryStatus;
    }

    // Return map with only sports
    static Map getByValueSports(Map map) {
        // Keys are matched by Long equality, so a map keyed by Integer would match nothing. For
        // keys 3, 23 and 99, only the entry for 3 is kept.
        final Set<Long> VALUES =
                new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L,
                        10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L, 22L,
                        36L, 37L, 38L, 39L, 40L, 41L));

        // Copies the entries into a list and walks it. The LinkedHashMap result keeps the source
        // map's iteration order.
        List list = new LinkedList(map.entrySet());
        Map result = new LinkedHashMap();
        for (Object element : list) {
            Map.Entry entry = (Map.Entry) element;
            if (VALUES.contains(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    // Return map with only social
    static Map getByValueSocial(Map map) {
        // This ID set shares no value with the one in getByValueSports, so a key lands in at most
        // one view. For keys 3, 23 and 99, only 23 is kept here, and 99 appears in neither view.
        final Set<Long> VALUES =
                new HashSet<>(Arrays.asList(23L, 24L, 25L, 26L, 27L, 28L, 42L, 43L,
                        44L, 45L, 46L, 47L, 48L));

        List list = new LinkedList(map.entrySet());
        Map result = new LinkedHashMap();
        for (Object element : list) {
            Map.Entry entry = (Map.Entry) element;
            if (VALUES.contains(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
