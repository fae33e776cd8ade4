/*
 * Stores alarms in table alarm and appends their history to alarm_log, over a Connection that the
 * caller owns; no method here commits or closes it. COLUMNS and VALUES give every statement the
 * same twenty parameters, which bind() fills, so update and log put their extra id at index 21. A
 * caller looks up the open alarm for a key with getBasicActiveAlarm and writes it with createAlarm
 * or updateAlarm. It then calls logAlarm, which needs the id those set.
 */
package com.renlalio.metrica.alarms.alarmservice.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Reads and writes alarms in tables alarm and alarm_log.
 */
public class AlarmManager
{
    // The stored fields of an Alarm, in the order that bind() sets them.
    private static final String COLUMNS = "object_class, object_name, notification_id, severity, event_type, "
        + "probable_cause, last_update_time, event_time, event_source, specific_problem, trend_indication, "
        + "monitored_attribute, additional_text, predicate, ack, ack_user_id, ack_comment, report_id, port_id, host_name";
    /**
     * Twenty placeholders, matching the COLUMNS list and the array in bind(); adding a column
     * means changing all three, and it moves index 21.
     */
    private static final String VALUES = String.join(", ", Collections.nCopies(20, "?"));

    // The newest alarm with this key whose severity is not CLEARED, with its id and ack fields;
    // a new, inactive Alarm where there is none.
    public Alarm getBasicActiveAlarm(Connection connection, String notificationId, String objectClass,
                                     String objectName) throws SQLException
    {
        Alarm alarm = new Alarm();
        // Leaving out CLEARED rows means that once an alarm is cleared, the next message for its
        // key finds nothing and a new row is made; of several open rows, the highest id wins.
        try (PreparedStatement ps = connection.prepareStatement("SELECT alarm_id, ack, ack_user_id, ack_comment "
                 + "FROM alarm WHERE notification_id = ? AND object_class = ? AND object_name = ? "
                 + "AND severity <> 'CLEARED' ORDER BY alarm_id DESC LIMIT 1"))
        {
            ps.setString(1, notificationId);
            ps.setString(2, objectClass);
            ps.setString(3, objectName);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                alarm.setAlarmId(rs.getLong(1));
                // A NULL ack reads as false and NULL texts read as null, yet the setters still
                // mark all three as set.
                alarm.setAck(rs.getBoolean(2));
                alarm.setAckUserId(rs.getString(3));
                alarm.setAckComment(rs.getString(4));
                alarm.setInActive(false);
            }
        }
        return alarm;
    }

    public Alarm createAlarm(Connection connection, Alarm alarm) throws SQLException
    {
        // Naming alarm_id asks the driver to return that generated column through
        // getGeneratedKeys().
        try (PreparedStatement ps = connection.prepareStatement(
                 "INSERT INTO alarm (" + COLUMNS + ") VALUES (" + VALUES + ")", new String[] {"alarm_id"}))
        {
            bind(ps, alarm).executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            alarm.setAlarmId(keys.getLong(1));
        }
        return alarm;
    }

    public Alarm updateAlarm(Connection connection, long alarmId, Alarm alarm) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                 "UPDATE alarm SET (" + COLUMNS + ") = (" + VALUES + ") WHERE alarm_id = ?"))
        {
            // All twenty columns are overwritten with what the Alarm holds, the ack columns
            // included.
            bind(ps, alarm).setLong(21, alarmId);
            ps.executeUpdate();
        }
        alarm.setAlarmId(alarmId);
        return alarm;
    }

    public void logAlarm(Connection connection, Alarm alarm) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                 "INSERT INTO alarm_log (" + COLUMNS + ", alarm_id) VALUES (" + VALUES + ", ?)"))
        {
            // The id must already be set by createAlarm or updateAlarm; a fresh Alarm would log 0.
            bind(ps, alarm).setLong(21, alarm.getAlarmId());
            ps.executeUpdate();
        }
    }

    /**
     * The primitive getters are boxed to Long, Boolean and Integer, and setObject picks the SQL
     * type from each value's class. Returning the statement lets callers chain the index-21
     * parameter.
     */
    private static PreparedStatement bind(PreparedStatement ps, Alarm a) throws SQLException
    {
        Object[] values = {a.getObjectClass(), a.getObjectName(), a.getNotificationId(), a.getSeverity(),
            a.getEventType(), a.getProbableCause(), a.getLastUpdateTime(), a.getEventTime(), a.getEventSource(),
            a.getSpecificProblem(), a.getTrendIndication(), a.getMonitoredAttribute(), a.getAdditionalText(),
            a.getPredicate(), a.getAck(), a.getAckUserId(), a.getAckComment(), a.getReportId(), a.getPortId(),
            a.getHostName()};
        for (int i = 0; i < values.length; i++)
        {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }
}
