/*
 * Holds one row of the letter-grouped list: a key, a display name and its group letter, with a
 * name match used for searching.
 */
package com.newland.dsales.main.bankselection;

/**
 * 列表中的一项: key|name|letter
 */
public class GroupMember {

	private String key;
	private String name;
	private String letter;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	/**
	 * 名称包含输入的文字即为匹配
	 */
	public boolean contains(String keyWord) {
		// The match is case-sensitive; a null name never matches, and an empty keyword matches any
		// non-null name.
		return name != null && name.contains(keyWord);
	}
}
