// Stand-in for the maker's common SQL utility library, which is not available here.
package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.SQLException;

public class WmSqlUtil
{
    public static void closeConnection(Connection connection)
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException ignored)
            {
            }
        }
    }
}
