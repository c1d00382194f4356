/*
 * Checked exception for a URL with an empty extension, offering the four standard Exception
 * constructors.
 */
package exception;

public class EmptyUrlExtensionException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmptyUrlExtensionException() {
	super();
    }

    public EmptyUrlExtensionException(String detailMessage) {
	super(detailMessage);
    }

    public EmptyUrlExtensionException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public EmptyUrlExtensionException(Throwable throwable) {
	super(throwable);
    }
}
