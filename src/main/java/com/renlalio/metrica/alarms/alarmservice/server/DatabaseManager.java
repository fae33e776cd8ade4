/*
 * Gets a JDBC connection from the DataSource bound at java:comp/env/jdbc/AlarmDS, looking it up on
 * every call; the caller must close it. A failed lookup becomes LocalizedException, while a
 * SQLException from getConnection passes through.
 */
package com.renlalio.metrica.alarms.alarmservice.server;

import com.watchmark.common.exception.LocalizedException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DatabaseManager
{
    // A connection from the container's alarm DataSource.
    public static Connection getPooledConnection() throws SQLException, LocalizedException
    {
        try
        {
            DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/AlarmDS");
            return dataSource.getConnection();
        }
        catch (NamingException ne)
        {
            throw new LocalizedException("The alarm DataSource cannot be looked up", ne);
        }
    }
}
