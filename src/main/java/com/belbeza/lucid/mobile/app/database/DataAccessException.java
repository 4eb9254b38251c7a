package com.belbeza.lucid.mobile.app.database;

/**
 * Unchecked wrapper for a failed database access, thrown by DAO methods that declare no
 * SQLException.
 */
public class DataAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
