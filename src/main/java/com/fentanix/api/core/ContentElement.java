package com.fentanix.api.core;

/** An element of the content of a document or annotation (a dependent object). */
public interface ContentElement extends EngineObject {
}
