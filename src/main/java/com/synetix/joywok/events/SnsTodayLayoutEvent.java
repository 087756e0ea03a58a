/*
 * Holds one public int field, type, which starts at zero.
 */
package com.synetix.joywok.events;

public class SnsTodayLayoutEvent {
    public int type;

}
