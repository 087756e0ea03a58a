/*
 * Plain holder for a group's display fields and three integer flags; it does not extend JMData, so
 * no validation applies.
 */
package com.synetix.joywok.data;

public class Department {

    public String gid = null;
    public String name = null;
    public String type_name = null;
    public String tagline = null;
    public String description = null;
    public String logo = null;
    public String url = null;
    public int level = 0;
    public int type = 0;
    public int lock_flag = 0;

}
