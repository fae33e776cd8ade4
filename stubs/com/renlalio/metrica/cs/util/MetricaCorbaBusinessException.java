// Stand-in for the maker's common utility library, which is not available here.
package com.renlalio.metrica.cs.util;

public class MetricaCorbaBusinessException extends Exception
{
    public MetricaCorbaBusinessException(String message)
    {
        super(message);
    }
}
