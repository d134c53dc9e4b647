/*
 * Holds the app's two custom permission names as compile-time string constants, each prefixed with
 * this package's name.
 */
package com.bralevo.poker.sn.bet365dk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bralevo.poker.sn.bet365dk.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.bralevo.poker.sn.bet365dk.permission.RECEIVE_ADM_MESSAGE";
    }
}
