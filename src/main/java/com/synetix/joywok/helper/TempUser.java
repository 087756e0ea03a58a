package com.synetix.joywok.helper;

/**
 * A group member as drawn in the group avatar collage (GroupHeaderLoader); stored as JSON in the cache.
 */
public class TempUser {
    public String jid;
    public String name;
    /** avatar URL (relative to the server) */
    public String avatar;
}
