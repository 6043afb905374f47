// Stand-in for the platform's content-class service failure.
package com.sysavio.content.contentclass.service;

public class ContentClassPersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ContentClassPersistenceException(String message) {
        super(message);
    }
}
