/*
 * Three string arrays, hot, all and participate, with no behaviour.
 */
package com.synetix.joywok.data;

public class Topics extends JMData {
    public String hot[] ;
    public String all[] ;
    public String participate[] ;
}
