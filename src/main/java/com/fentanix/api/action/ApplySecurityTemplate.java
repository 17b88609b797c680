package com.fentanix.api.action;

import com.fentanix.api.util.Id;

/** Applies the security template of the given apply-state Id. */
public class ApplySecurityTemplate extends PendingAction {
    private final Id applyStateId;

    public ApplySecurityTemplate(Id applyStateId) {
        this.applyStateId = applyStateId;
    }

    public Id getApplyStateId() {
        return applyStateId;
    }
}
