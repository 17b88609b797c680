package com.fentanix.api.publishing;

import com.fentanix.api.core.Document;

/** A document that says how to publish a document. */
public interface PublishTemplate extends Document {
}
