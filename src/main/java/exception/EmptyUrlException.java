/*
 * A checked exception with no state of its own; each constructor hands its message and cause
 * straight to Exception.
 */
package exception;

public class EmptyUrlException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmptyUrlException() {
	super();
    }

    public EmptyUrlException(String detailMessage) {
	super(detailMessage);
    }

    public EmptyUrlException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public EmptyUrlException(Throwable throwable) {
	super(throwable);
    }
}
