/*
 * Action menu item that also holds an arbitrary tag object, fixed at construction and read back
 * through getTag.
 */
package com.rennozo.ui;

import popup.action.menu.ActionMenuItem;

public class TagActionItem extends ActionMenuItem {
	private Object tag;
	 
	public TagActionItem(Object tag){
		this.tag=tag;
	}
	
	public Object getTag(){
		return tag;
	}
 
}
