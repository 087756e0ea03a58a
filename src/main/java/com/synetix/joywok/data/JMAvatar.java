package com.synetix.joywok.data;

/**
 * The Avatar data model class. <br/>
 * This class is a JSON data structure.
 * */
public class JMAvatar extends JMData {

	/**
	 * Small and large avatar image addresses.
	 */
	private static final long serialVersionUID = 1L;
	
	public String avatar_s;
	public String avatar_l;
}
