package com.fentanix.apiimpl.transport;

/** A request of one of the engine's five operations. */
public abstract class Request {
}
