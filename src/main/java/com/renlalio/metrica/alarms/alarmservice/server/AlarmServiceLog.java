/*
 * Message texts that the alarm service logs, kept as constants. MessagingBeanTest compares the
 * logged text with ALARM_MESSAGE_FAILED followed directly by ALARM_NOT_VALID, so rewording either
 * one breaks that test.
 */
package com.renlalio.metrica.alarms.alarmservice.server;

// The messages that the alarm service logs.
public class AlarmServiceLog
{
    public static final String SQL_EXCEPTION = "Database error.";
    public static final String ALARM_NOT_VALID = "The alarm is not valid.";
    public static final String ALARM_MESSAGE_FAILED = "The alarm message could not be read.";
    public static final String ALARM_SELECT_FAILED = "The active alarm could not be read.";
    public static final String ALARM_CREATION_FAILED = "The alarm could not be created.";
    public static final String ALARM_UPDATE_FAILED = "The alarm could not be updated.";
    public static final String RECOVERABLE_EXCEPTION = "The alarm could not be logged.";
    public static final String DATABASE_CONNECT_FAILED = "No database connection.";
}
