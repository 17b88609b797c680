package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ContentTransfer;

/** A content element whose content (property Content) the engine holds; a dependent object. */
public class ContentTransferImpl extends EngineObjectImpl implements ContentTransfer {
    private static final long serialVersionUID = 1L;
}
