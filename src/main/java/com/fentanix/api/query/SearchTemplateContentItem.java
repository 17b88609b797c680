/*
 * Mutable description of one content item. It holds an item id, its data strings, a group action,
 * a search modifier with a numeric range, a required state and an exclusion flag. Each field is
 * set on its own through a setter. Nothing ties the modifier to its range, and no value is
 * validated.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.GroupAction;
import com.fentanix.api.constants.RequiredState;
import com.fentanix.api.constants.SearchModifier;

import java.util.List;

public class SearchTemplateContentItem {

	// instance members
	private Boolean exclude = new Boolean(false);
	private String itemId;
	private GroupAction groupAction;
	private List<String> itemData;
	private SearchModifier searchModifier;
	private Double searchModifierRange;
	private RequiredState requiredState;

	//
	// setters and getters
	//

	public Boolean getExcludeFromQuery() {
		// Returns the exclude field. Under JavaBeans naming, the accessor pair makes the property
		// excludeFromQuery rather than exclude.
		return exclude;
	}
	public void setExcludeFromQuery(Boolean exclude) {
		// Exclude starts as false, so an item counts as included until this is called. Passing
		// null replaces that default, and the getter then returns null.
		this.exclude = exclude;
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public GroupAction getGroupAction() {
		return groupAction;
	}
	public void setGroupAction(GroupAction groupAction) {
		this.groupAction = groupAction;
	}

	public List<String> getItemData() {
		return itemData;
	}
	public void setItemData(List<String> itemData) {
		this.itemData = itemData;
	}

	public Double getSearchModifierRange() {
		return searchModifierRange;
	}
	public void setSearchModifierRange(Double searchModifierRange) {
		this.searchModifierRange = searchModifierRange;
	}

	public SearchModifier getSearchModifier() {
		return searchModifier;
	}
	public void setSearchModifier(SearchModifier searchModifier) {
		this.searchModifier = searchModifier;
	}

	public RequiredState getRequiredState() {
		return requiredState;
	}
	public void setRequiredState(RequiredState requiredState) {
		this.requiredState = requiredState;
	}
	
}
