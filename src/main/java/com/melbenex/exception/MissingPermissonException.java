/*
 * Unchecked exception whose message is "Missing permission: " followed by the given permission.
 */
package com.melbenex.exception;

public class MissingPermissonException extends RuntimeException {

    private String mPermssion;
    public MissingPermissonException(String permssion) {
        super("Missing permission: " + permssion);
    }
}
