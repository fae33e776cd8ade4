// Stand-in for the maker's common utility library, which is not available here.
package com.renlalio.metrica.cs.util;

public class MetricaCorbaSystemException extends Exception
{
    public MetricaCorbaSystemException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
