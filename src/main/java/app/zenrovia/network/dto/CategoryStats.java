/*
 * Holds the counts, category ID and rank string for one category. Every accessor is a plain getter
 * or setter with no checks, so any field may stay null.
 */
package app.zenrovia.network.dto;

import com.google.gson.annotations.SerializedName;

public class CategoryStats {
    private Integer attended;
    /**
     * Gson reads and writes this field under the JSON key "status", not under its Java name, so
     * renaming the field leaves the wire format unchanged.
     */
    @SerializedName("status")
    private String achievementRank;
    private Long categoryId;
    private Integer positive;

    public Integer getAttended() {
        return attended;
    }

    public void setAttended(Integer attended) {
        this.attended = attended;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getPositive() {
        return positive;
    }

    public void setPositive(Integer positive) {
        this.positive = positive;
    }

    public String getAchievementRank() {
        return achievementRank;
    }

    public void setAchievementRank(String achievementRank) {
        this.achievementRank = achievementRank;
    }
}
