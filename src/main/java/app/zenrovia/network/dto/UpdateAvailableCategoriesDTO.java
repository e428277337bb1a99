/*
 * Wraps a list of category IDs, set through the constructor or the setter. The list reference is
 * stored as given, not copied.
 */
package app.zenrovia.network.dto;

import java.util.List;

public class UpdateAvailableCategoriesDTO {
    private List<Long> availableCategoriesIds;

    public UpdateAvailableCategoriesDTO(List<Long> categoryIds) {
        this.availableCategoriesIds = categoryIds;
    }

    /**
     * Leaves the list null until setAvailableCategoriesIds is called.
     */
    public UpdateAvailableCategoriesDTO(){

    }

    public List<Long> getAvailableCategoriesIds() {
        return availableCategoriesIds;
    }

    public void setAvailableCategoriesIds(List<Long> availableCategoriesIds) {
        this.availableCategoriesIds = availableCategoriesIds;
    }
}
