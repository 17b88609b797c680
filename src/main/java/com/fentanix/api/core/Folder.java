/*
 * Exposes setters for the folder's name and parent folder, plus a getter for its Id.
 */
package com.fentanix.api.core;

import com.fentanix.api.util.Id;

public interface Folder extends Containable {
    void set_FolderName(String value);
    void set_Parent(Folder value);
    Id get_Id();
}
