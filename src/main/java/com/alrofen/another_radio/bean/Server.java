/*
 * Has only the default constructor, so it is filled field by field.
 */
package com.alrofen.another_radio.bean;

/**
 * One stream address of a station, with its bitrate in kbps.
 */
public class Server {
	public String url;
	public int bitrate;
}
