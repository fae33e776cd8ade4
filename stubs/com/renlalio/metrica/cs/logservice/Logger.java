// Stand-in for the maker's common logging library, which is not available here.
package com.renlalio.metrica.cs.logservice;

import java.util.logging.Level;

public class Logger
{
    private final java.util.logging.Logger _logger;

    Logger(String name)
    {
        _logger = java.util.logging.Logger.getLogger(name);
    }

    public void log(String message)
    {
        _logger.log(Level.WARNING, message);
    }

    public void log(String message, Throwable t)
    {
        _logger.log(Level.WARNING, message, t);
    }
}
