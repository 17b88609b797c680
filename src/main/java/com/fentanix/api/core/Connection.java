package com.fentanix.api.core;

/** A connection to an engine, given by its URI. */
public interface Connection {
}
