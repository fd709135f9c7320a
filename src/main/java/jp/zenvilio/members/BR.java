/*
 * Holds a single int constant, _all, whose value is zero.
 */
package jp.zenvilio.members;

public class BR {
    public static final int _all = 0;
}
