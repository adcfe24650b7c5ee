package com.galtevex.aircosmos.model;

import java.util.List;

/**
 * A menu group with its sub-items in childs, or a section of display_info. The section id stays
 * text, as it is the key of display_info and the EXTRA_SECTION of the article list.
 */
public class MenuItem {

	private String title;
	private String section_id;
	private String color_code;
	private List<MenuItem> childs;

	public String getTitle() {
		return title;
	}

	public String getSectionId() {
		return section_id;
	}

	public String getColorCode() {
		return color_code;
	}

	public List<MenuItem> getChilds() {
		return childs;
	}

	public boolean hasSubMenu() {
		return childs != null && childs.size() > 0;
	}
}
