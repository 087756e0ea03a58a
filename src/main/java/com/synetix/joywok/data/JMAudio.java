/*
 * Plain audio record with identifiers, size, icon, three format-named strings and audio_time.
 */
package com.synetix.joywok.data;

public class JMAudio extends JMData
{
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String file_type;
	public int file_size;
	public String icon;
	public String mp3;
	public String ogg;
	public String aac;
	public float audio_time;
	public String ext_name;
}
