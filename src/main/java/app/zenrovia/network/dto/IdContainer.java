/*
 * Holds a single nullable Long id. The field is package-private, so code in this package can also
 * read it directly.
 */
package app.zenrovia.network.dto;

public class IdContainer {
    Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
