// Stand-in for Google's UMP error (see UserMessagingPlatform).
package com.google.android.ump;

/**
 * Keeps an error code and message, returned unchanged by the getters.
 */
public class FormError {

    static final int INVALID_APP_ID = 1;

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
