/*
 * Mutable entry for one subclass, given by symbolic name and item id, with flags for including its
 * subclasses and for exclusion.
 */
package com.fentanix.api.query;

public class SearchTemplateSubclass {

	// instance members
	private Boolean exclude = new Boolean(false);
	/**
	 * Has no default, unlike exclude, which starts false, so an unset value reads back as null.
	 */
	private Boolean includeSubclasses;
	private String itemId;
	private String symname;

	//
	// setters and getters
	//

	public Boolean getExcludeFromQuery() {
		return exclude;
	}
	public void setExcludeFromQuery(Boolean exclude) {
		this.exclude = exclude;
	}

	public Boolean getIncludeSubclasses() {
		return includeSubclasses;
	}
	public void setIncludeSubclasses(Boolean includeSubclasses) {
		this.includeSubclasses = includeSubclasses;
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getSymbolicName() {
		return symname;
	}
	public void setSymbolicName(String symname) {
		this.symname = symname;
	}
	
}
