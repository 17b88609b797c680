/*
 * Mutable entry naming one Folder by item id. It has flags for searching its subfolders and for
 * excluding it, and values are stored without checks.
 */
package com.fentanix.api.query;

import com.fentanix.api.core.Folder;

public class SearchTemplateFolder {

	// instance members
	private Boolean exclude = new Boolean(false);
	/**
	 * Unlike exclude, this flag has no default and stays null until set. Callers of
	 * getSearchSubFolders must therefore handle null; the accessors spell the property
	 * searchSubFolders.
	 */
	private Boolean searchSubfolders;
	private String itemId;
	private Folder folder;

	//
	// setters and getters
	//
	public Boolean getExcludeFromQuery() {
		return exclude;
	}
	public void setExcludeFromQuery(Boolean exclude) {
		this.exclude = exclude;
	}

	public Folder getFolder() {
		return folder;
	}
	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public Boolean getSearchSubFolders() {
		return searchSubfolders;
	}
	public void setSearchSubFolders(Boolean searchSubFolders) {
		this.searchSubfolders = searchSubFolders;
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

}
