package app.webview;

/**
 * Error carrying a code, a message and details.
 */
@SuppressWarnings("serial")
public final class PigeonError extends RuntimeException {
  /** The error code. */
  public final String code;

  /** The error message. */
  public final String message;

  /** The error details. */
  public final Object details;

  /** Constructs a new {@link PigeonError}. */
  public PigeonError(String code, String message, String details) {
    this.code = code;
    this.message = message;
    this.details = details;
  }

  @Override
  public final String getMessage() {
    // Returns the field, because the constructor never passes the message to the superclass, so
    // the inherited message stays null.
    return message;
  }
}
