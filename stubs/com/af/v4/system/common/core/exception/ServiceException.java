package com.af.v4.system.common.core.exception;

/**
 * Stand-in for the larger system's core module: the unchecked service error with an optional code.
 */
public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message) {
        this(message, null);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return this.code;
    }
}
