/*
 * Mutable entry for one selected property. It holds a symbolic name, an item id, an exclusion flag
 * that starts false, and an optional sort order with a sort level, all stored without checks.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.SortOrder;

public class SearchTemplateSelectProperty {

	// instance members
	private Boolean exclude = new Boolean(false);
	/**
	 * The field is symname, but the accessors are get/setSymbolicName, so the bean property is
	 * symbolicName.
	 */
	private String symname;
	private SortOrder sortOrder;
	private Integer sortLevel;
	private String itemId;

	//
	// setters and getters
	//
	public Boolean getExcludeFromQuery() {
		return exclude;
	}
	public void setExcludeFromQuery(Boolean exclude) {
		this.exclude = exclude;
	}

	public String getSymbolicName() {
		return symname;
	}
	public void setSymbolicName(String symname) {
		this.symname = symname;
	}

	public Integer getSortLevel() {
		return sortLevel;
	}
	public void setSortLevel(Integer sortLevel) {
		this.sortLevel = sortLevel;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
}
