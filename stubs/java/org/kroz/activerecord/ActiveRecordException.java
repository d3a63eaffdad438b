// Stand-in for ActiveRecordException of ActiveRecord for Android (org.kroz.activerecord, never
// published to a registry): the database could not be opened.
package org.kroz.activerecord;

public class ActiveRecordException extends Exception {

    public ActiveRecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
