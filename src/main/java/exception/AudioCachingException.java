/*
 * Checked exception for audio caching failures, offering the four standard Exception constructors.
 */
package exception;

public class AudioCachingException extends Exception {
    private static final long serialVersionUID = 1L;

    public AudioCachingException() {
	super();
    }

    public AudioCachingException(String detailMessage) {
	super(detailMessage);
    }

    public AudioCachingException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public AudioCachingException(Throwable throwable) {
	super(throwable);
    }
}
