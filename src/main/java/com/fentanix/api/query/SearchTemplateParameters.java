/*
 * Top-level mutable container gathering the parts of a search template. These are a version
 * selection, a record limit, an augmented select list, one SearchTemplateContent, and lists of
 * folders, select properties, where properties and subclasses. Each field starts null and is
 * filled only by its setter, so an unset part reads back as null rather than as an empty list. The
 * lists are held by reference, so the caller and this object share them.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.VersionSelection;

import java.util.List;

public class SearchTemplateParameters {

	// instance members
	private VersionSelection versionSelection;
	/**
	 * Boxed Integer, so an unset limit is null rather than zero. No range is enforced, and zero or
	 * negative values are stored as given.
	 */
	private Integer maximumRecords;
	private List<String> augmentedSelectList;
	private List<SearchTemplateFolder> folders;
	private List<SearchTemplateSelectProperty> selectProperties;
	private List<SearchTemplateWhereProperty> whereProperties;
	private List<SearchTemplateSubclass> subclasses;
	private SearchTemplateContent content;

	//
	// setters and getters
	//
	public VersionSelection getVersionSelection() {
		return versionSelection;
	}
	public void setVersionSelection(VersionSelection versionSelection) {
		this.versionSelection = versionSelection;
	}

	public Integer getMaximumRecords() {
		return maximumRecords;
	}
	public void setMaximumRecords(Integer maximumRecords) {
		this.maximumRecords = maximumRecords;
	}

	public List<String> getAugmentedSelectList() {
		return augmentedSelectList;
	}
	public void setAugmentedSelectList(List<String> augmentedSelectList) {
		this.augmentedSelectList = augmentedSelectList;
	}

	public List<SearchTemplateFolder> getFolders() {
		return folders;
	}
	public void setFolders(List<SearchTemplateFolder> folders) {
		this.folders = folders;
	}

	public List<SearchTemplateSelectProperty> getSelectProperties() {
		return selectProperties;
	}
	public void setSelectProperties(List<SearchTemplateSelectProperty> selectProperties) {
		this.selectProperties = selectProperties;
	}

	public List<SearchTemplateWhereProperty> getWhereProperties() {
		return whereProperties;
	}
	public void setWhereProperties(List<SearchTemplateWhereProperty> whereProperties) {
		this.whereProperties = whereProperties;
	}

	public SearchTemplateContent getContent() {
		return content;
	}
	public void setContent(SearchTemplateContent content) {
		this.content = content;
	}

	public List<SearchTemplateSubclass> getSubclasses() {
		return subclasses;
	}
	public void setSubclasses(List<SearchTemplateSubclass> subclasses) {
		this.subclasses = subclasses;
	}
}
