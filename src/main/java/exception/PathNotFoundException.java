/*
 * Checked exception with no state of its own. In the tests, ExternalAudioStorage.readAudios throws
 * it when the configured audio folder is a file and cannot be listed.
 */
package exception;

/**
 * Checked exception. Every constructor forwards its arguments to Exception unchanged.
 */
public class PathNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public PathNotFoundException() {
	super();
    }

    public PathNotFoundException(String detailMessage) {
	super(detailMessage);
    }

    public PathNotFoundException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public PathNotFoundException(Throwable throwable) {
	super(throwable);
    }
}
