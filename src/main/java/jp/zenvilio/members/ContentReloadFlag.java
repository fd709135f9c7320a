/*
 * Holds one global mutable boolean that starts as false.
 */
package jp.zenvilio.members;

public class ContentReloadFlag {

    public static boolean contentReloadFlag = false;

}
