/*
 * Publish request whose setters store the input document, template, publication document and apply
 * definition by property name through the inherited setValue. Publish options go through a
 * dispatch entry instead.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Document;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.publishing.PublishTemplate;

public class PublishRequestImpl extends IndependentlyPersistableObjectImpl implements PublishRequest {
    private static final long serialVersionUID = 1L;

    public void set_InputDocument(Document value) {
        setValue("InputDocument", value);
    }

    public void set_PublishTemplate(PublishTemplate value) {
        setValue("PublishTemplate", value);
    }

    public void set_PublicationDocument(Document value) {
        setValue("PublicationDocument", value);
    }

    public void set_ApplyDefinition(String value) {
        setValue("ApplyDefinition", value);
    }

    /** The publish options are kept in ApplyDefinition. */
    public void setPublishOptions(String publishOptions) {
        // This request is passed as the target. Nothing here calls set_ApplyDefinition, so that
        // work is left to the dispatch entry.
        DispatchEntries.SetPublishOptions_159(this, publishOptions);
    }
}
