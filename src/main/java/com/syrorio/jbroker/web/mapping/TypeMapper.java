package com.syrorio.jbroker.web.mapping;

import java.util.Iterator;

/**
 * The older mapping API: a set of TypeMappings.
 */
public interface TypeMapper {

    /**
     * Iterates over TypeMapping objects.
     */
    Iterator iterator();
}
