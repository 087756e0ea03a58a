/*
 * Event object carrying one public flag, isList, and no behavior.
 */
package com.synetix.joywok.events;

public class ChangeFileLayoutManagerEvent {
    public boolean isList;
}
