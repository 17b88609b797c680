/*
 * Publish template type, a DocumentImpl subclass that adds no members.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.publishing.PublishTemplate;

public class PublishTemplateImpl extends DocumentImpl implements PublishTemplate {
    private static final long serialVersionUID = 1L;
}
