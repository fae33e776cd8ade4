// Stand-in for the maker's common exception library, which is not available here.
package com.watchmark.common.exception;

public class LocalizedException extends Exception
{
    public LocalizedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
