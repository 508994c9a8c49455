package com.selrovel.idl.service;

/**
 * Marks an interface whose methods ServiceFactory turns into RPCs.
 */
public interface SClient {
}
