/*
 * Carries a message body together with recipient user IDs and a separate list of mail strings.
 */
package app.zenrovia.network.dto;

import java.util.List;

public class ShockwaeveDTO {
    private List<Long> user_ids;
    private List<String> mails;
    private String body;

    /**
     * Sets only the user IDs and the body. mails stays null unless setMails is called.
     */
    public ShockwaeveDTO(List<Long> userids, String bodymessage){
        this.user_ids = userids;
        this.body = bodymessage;
    }

    /**
     * Leaves all three fields null, to be filled through the setters.
     */
    public ShockwaeveDTO(){
    }

    public List<Long> getUser_ids() {
        return user_ids;
    }

    public void setUser_ids(List<Long> userids) {
        this.user_ids = userids;
    }

    public List<String> getMails() {
        return mails;
    }

    public void setMails(List<String> mails) {
        this.mails = mails;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
