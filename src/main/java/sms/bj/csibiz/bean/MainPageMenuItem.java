/*
 * Holds a main-menu entry's label and icon value, both set once in the constructor and only read
 * afterwards.
 */
package sms.bj.csibiz.bean;

/**
 * One entry of the main menu.
 */
public class MainPageMenuItem {
	private String itemName;
	private int itemIcon;

	public MainPageMenuItem(String itemName, int itemIcon) {
		this.itemName = itemName;
		this.itemIcon = itemIcon;
	}

	public String getItemName() {
		return itemName;
	}

	public int getItemIcon() {
		return itemIcon;
	}
}
