// Stand-in for the maker's common logging library, which is not available here.
package com.watchmark.common.logging;

import org.apache.log4j.Logger;

public class LogHelper
{
    public static Logger getLogger(Class c)
    {
        return Logger.getLogger(c);
    }
}
