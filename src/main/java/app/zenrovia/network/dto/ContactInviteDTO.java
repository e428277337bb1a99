/*
 * Wraps one receiver ID in a primitive long field.
 */
package app.zenrovia.network.dto;

public class ContactInviteDTO {
    private long receiver_id;

    /**
     * Unboxing the Long argument into the primitive field throws NullPointerException if null is
     * passed.
     */
    public ContactInviteDTO(Long receiver_id) {this.receiver_id = receiver_id;}

    public long getId(){
        return receiver_id;
    }

    public void setId(long id) {this.receiver_id = id;}
}
