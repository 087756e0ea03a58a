/*
 * Holds one address-book department as plain public fields. It carries leader, deputy and member
 * user lists, a parent DepartDetail that links upward, and a nested key/name type.
 */
package com.synetix.joywok.data;

import java.util.List;

/**
 * 通讯录部门
 */
public class DepartDetail {
    public String id = null;
    public String name = null;
    public String logo = null;
    public int members_num = 0;
    public List<JMUser> leader = null;
    public List<JMUser> deputy = null;
    public List<JMUser> members = null;
    public DepartDetail parent = null;
    public DetartType type = null;

    public static class DetartType {
        public String key = null;
        public String name = null;
    }


}
