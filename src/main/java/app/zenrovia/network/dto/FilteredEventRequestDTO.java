package app.zenrovia.network.dto;

import java.util.Date;
import java.util.List;

/**
 * Filter sent when asking for events. Null values are left out of the JSON body, so a null list
 * or position does not restrict the result.
 */
public class FilteredEventRequestDTO {
    private List<Long> groupIds;
    private List<Long> contactIds;
    private List<Long> beaconIds;
    private List<Long> categoryIds;
    /**
     * Dates are held by reference, not copied.
     */
    private Date beginTime;
    private Date endTime;
    /**
     * Boxed, so a null position is left out and does not restrict the result.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Primitives can never be null, so the age bounds are always sent; 0 is sent as a value rather
     * than as no bound.
     */
    private int ageFrom;
    private int ageTo;

    /**
     * Lists are kept by reference, not copied.
     */
    public FilteredEventRequestDTO(List<Long> groupIds, List<Long> contactIds, List<Long> beaconIds,
                                   List<Long> categoryIds, Date beginTime, Date endTime,
                                   Double latitude, Double longitude, int ageFrom, int ageTo) {
        this.groupIds = groupIds;
        this.contactIds = contactIds;
        this.beaconIds = beaconIds;
        this.categoryIds = categoryIds;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ageFrom = ageFrom;
        this.ageTo = ageTo;
    }
}
