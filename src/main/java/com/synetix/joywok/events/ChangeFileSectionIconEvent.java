/*
 * Event object holding a single public boolean isList, nothing else.
 */
package com.synetix.joywok.events;

public class ChangeFileSectionIconEvent {
    public boolean isList;
}
