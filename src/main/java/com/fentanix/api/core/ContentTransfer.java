package com.fentanix.api.core;

/** A content element whose content is held by the engine. */
public interface ContentTransfer extends ContentElement {
}
