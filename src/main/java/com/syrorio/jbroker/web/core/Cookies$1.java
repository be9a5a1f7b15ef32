package com.syrorio.jbroker.web.core;

/**
 * Holds no fields or methods beyond the empty constructor.
 */
class Cookies$1
{

    Cookies$1()
    {
    }
}
