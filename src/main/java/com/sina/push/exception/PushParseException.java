/*
 * A checked exception that carries only a message string, so callers must catch or declare it.
 */
package com.sina.push.exception;

public class PushParseException extends Exception {
    public PushParseException(String message) {
        super(message);
    }
}
