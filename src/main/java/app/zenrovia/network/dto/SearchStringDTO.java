/*
 * Holds one string in the field name, which is read and written through getMails and setMails.
 */
package app.zenrovia.network.dto;

public class SearchStringDTO {
    private String name;

    public String getMails() {
        return name;
    }

    public void setMails(String mails) {
        this.name = mails;
    }
}
