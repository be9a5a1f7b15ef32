package com.syrorio.jbroker.tools.rmi2soap.generic;

/**
 * Marker shared by the generic generators.
 */
public interface Constants {
}
