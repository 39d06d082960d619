/*
 * Checked exception that adds nothing to Exception beyond four constructors, which pass the
 * message and cause straight to the superclass.
 */
package com.melvitro.util.flreadwrite;

public class StartWriteInstanceException  extends Exception {

    public StartWriteInstanceException() {
        super();
    }

    public StartWriteInstanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StartWriteInstanceException(String message) {
        super(message);
    }

    public StartWriteInstanceException(Throwable cause) {
        super(cause);
    }
}
