/*
 * Mutable entry pairing an item id with a literal string and an exclusion flag that starts false.
 * The literal is stored as given, with no parsing or checks.
 */
package com.fentanix.api.query;

public class SearchTemplateWhereProperty {

	// instance members
	private Boolean exclude = new Boolean(false);
	private String itemId;
	private String literal;

	//
	// setters and getters
	//
	public Boolean getExcludeFromQuery() {
		return exclude;
	}
	public void setExcludeFromQuery(Boolean exclude) {
		this.exclude = exclude;
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public String getLiteral() {
		return literal;
	}
	public void setLiteral(String literal) {
		this.literal = literal;
	}
	
}
