/*
 * Reads a document's content elements, reservation, owner document and publication info. getValue
 * fetches absent properties unless the document is new, and turns stored object references into
 * object instances.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;

public class DocumentImpl extends IndependentlyPersistableObjectImpl implements Document {
    private static final long serialVersionUID = 1L;

    public ContentElementList get_ContentElements() {
        return (ContentElementList)getValue("ContentElements");
    }

    public IndependentObject get_Reservation() {
        return (IndependentObject)getValue("Reservation");
    }

    public IndependentObject get_OwnerDocument() {
        return (IndependentObject)getValue("OwnerDocument");
    }

    public byte[] get_PublicationInfo() {
        return (byte[])getValue("PublicationInfo");
    }
}
