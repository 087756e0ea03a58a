/*
 * Describes one entry with id, name, logo and two link-plus-flag JMProxy values.
 */
package com.synetix.joywok.data;

public class JMAppaccountItem extends JMData
{
	public class JMProxy extends JMData
	{
		public String link;
		public int flag;
	}

	public String id;
	public String name;
	public String logo;
	public JMProxy proxy;
	public JMProxy hard_entry;
}
