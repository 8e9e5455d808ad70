/*
 * Checked exception the commands throw to report a failure; Main's handler prints the message and,
 * under --debug, also longExtra.
 */
package com.cyvezo;

public class CliFailed extends Exception {
    public CliFailed(String msg) {
        super(msg);
    }
    public CliFailed(String msg, Object longExtra) {
        super(msg);
        this.longExtra = longExtra;
    }
    public CliFailed(String msg, Throwable cause) {
        super(msg, cause);
    }
    public Object longExtra = null;
}
