package com.fentanix.api.constants;

/**
 * Whether a document is a publication.
 */
public enum PublicationStatus {
    DOCUMENT_IS_DEPENDENT_PUBLICATION, DOCUMENT_IS_INDEPENDENT_PUBLICATION, DOCUMENT_IS_NOT_PUBLICATION
}
