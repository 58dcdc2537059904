/*
 * A plain holder for a group's name and station count, both filled by its constructor.
 */
package com.alrofen.another_radio.bean;

/**
 * One row of the keys table: a genre, language, country or other group and its station count.
 */
public class Group {
	public String name;
	public int size;

	public Group(String name, int size) {
		this.name = name;
		this.size = size;
	}
}
