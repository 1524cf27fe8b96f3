package com.google.zxing.client.android;

/**
 * A row of the main menu, the category dialog or the sort dialog: its name (what the dialogs
 * list), description and icon.
 */
public class CategoryItem {

	private String name;
	private String description;
	private int icon;

	public CategoryItem(String name, String description, int icon) {
		this.name = name;
		this.description = description;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getIcon() {
		return icon;
	}

	/** The icon shown on the dialogs' light background; the placeholder art has one for both */
	public int getDarkIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return name;
	}
}
