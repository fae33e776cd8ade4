// Stand-in for the maker's common logging library, which is not available here.
package com.renlalio.metrica.cs.logservice;

public class LogManager
{
    public static Logger getLogger(String name)
    {
        return new Logger(name);
    }
}
