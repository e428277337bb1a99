package app.zenrovia.sync;

/**
 * An exception that is thrown when trying to create an account while a Zenrovia account already exists.
 *
 */
public class AccountExistsException extends Throwable {

}
