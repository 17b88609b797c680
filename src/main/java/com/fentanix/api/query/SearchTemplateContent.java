/*
 * Mutable holder pairing two Boolean flags with a list of SearchTemplateContentItem entries. It
 * checks nothing and needs no call order.
 */
package com.fentanix.api.query;

import java.util.List;

public class SearchTemplateContent {

	// instance members
	private Boolean rank;
	private Boolean summary;
	private List<SearchTemplateContentItem> contentItems;

	//
	// setters and getters
	//
	public Boolean getRank() {
		return rank;
	}

	public void setRank(Boolean rank) {
		this.rank = rank;
	}

	public Boolean getSummary() {
		return summary;
	}

	public void setSummary(Boolean summary) {
		this.summary = summary;
	}

	public List<SearchTemplateContentItem> getContentItems() {
		return contentItems;
	}

	public void setContentItems(List<SearchTemplateContentItem> contentItems) {
		// The list is kept by reference and not copied, so later edits by the caller show through
		// getContentItems.
		this.contentItems = contentItems;
	}
	
}
