/*
 * Stand-in for ML Kit's MlKitException (ML Kit is not served here): only what this project uses.
 */
package com.google.mlkit.common;

public class MlKitException extends Exception {

    public MlKitException(String message) {
        super(message);
    }
}
