/*
 * Pairs a list of image slides with a list of JMAppaccountItem entries.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

public class JMAppaccount extends JMData
{
	public class JMSlide extends JMData
	{
		public String img;
		public String link;
		public int width;
		public int height;
	}

	public ArrayList<JMSlide> slide;
	public ArrayList<JMAppaccountItem> list;
}
