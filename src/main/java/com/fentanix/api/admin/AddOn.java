package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/** An add-on of a domain, installed in object stores. */
public interface AddOn extends IndependentlyPersistableObject {
}
