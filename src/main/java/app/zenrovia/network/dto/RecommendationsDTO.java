/*
 * Wraps a list of email strings. getMails and setMails read and write the emails field.
 */
package app.zenrovia.network.dto;

import java.util.List;

public class RecommendationsDTO {
    private List<String> emails;

    public List<String> getMails() {
        return emails;
    }

    public void setMails(List<String> emails) {
        this.emails = emails;
    }
}
