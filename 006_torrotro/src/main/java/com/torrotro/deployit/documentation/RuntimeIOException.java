package com.torrotro.deployit.documentation;

import java.io.IOException;

/**
 * Carries an IOException out of code that throws no checked exceptions.
 */
public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(IOException cause) {
        super(cause);
    }
}
