package com.syrorio.jbroker.web.core.mapping;

/**
 * Base of the protocol constants interfaces.
 */
public interface Constants {
}
