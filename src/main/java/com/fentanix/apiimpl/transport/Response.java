package com.fentanix.apiimpl.transport;

/** A response of one of the engine's five operations. */
public abstract class Response {
}
