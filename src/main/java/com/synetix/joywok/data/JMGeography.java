/*
 * Holds a point's latitude, longitude and altitude with an address, name and map attachment.
 */
package com.synetix.joywok.data;

public class JMGeography extends JMData {
	
	private static final long serialVersionUID = 1L;
	
	public double latitude;
	public double longitude;
	public double altitude;
	public String address;
	public String name;
	public JMAttachment map;
	
}
