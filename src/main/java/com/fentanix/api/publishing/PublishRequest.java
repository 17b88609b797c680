/*
 * Setters name the input document, the publish template and the publication document, plus a
 * free-form options string; Factory.PublishRequest.createInstance makes new instances.
 */
package com.fentanix.api.publishing;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;

public interface PublishRequest extends RepositoryObject, IndependentlyPersistableObject {
    void set_InputDocument(Document value);
    void set_PublishTemplate(PublishTemplate value);
    void set_PublicationDocument(Document value);
    void setPublishOptions(String publishOptions);
}
