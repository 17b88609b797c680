/*
 * Reads a folder's Id and path name and sets its name and parent. get_Id uses a cached Id
 * property, then the Id in the reference, before fetching; the setters only write to the local
 * property set.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Folder;
import com.fentanix.api.util.Id;

public class FolderImpl extends IndependentlyPersistableObjectImpl implements Folder {
    private static final long serialVersionUID = 1L;

    public Id get_Id() {
        return getObjectId();
    }

    public String get_PathName() {
        return (String)getValue("PathName");
    }

    public void set_FolderName(String value) {
        setValue("FolderName", value);
    }

    public void set_Parent(Folder value) {
        setValue("Parent", value);
    }
}
