/*
 * Three outcome states, each holding a fixed int code from 0 to 2. valueOf(int) maps a code back
 * to its state and returns null for any other number.
 */
package com.welvelix.common.ui;

public enum ProgressState {
    SUCCESS( 0 ), FAILED( 1 ), WARNING( 2 );

    private int mValue;
    ProgressState( int value ) {
        mValue = value;
    }

    public static ProgressState valueOf( int value ) {
        if ( value == 0 ) {
            return SUCCESS;
        } else if ( value == 1 ) {
            return FAILED;
        } else if ( value == 2 ) {
            return WARNING;
        }
        return null;
    }

    public int getValue() {
        return mValue;
    }
}
