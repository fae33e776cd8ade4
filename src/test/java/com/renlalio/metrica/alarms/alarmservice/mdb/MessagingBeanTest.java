/*
 * Drives the alarm service through AlarmService and checks either the exported Alarm or the rows
 * stored in alarm and alarm_log, read over a separate JDBC connection to the same URL. One service
 * and one connection serve the whole class; start opens them and stop closes them. alarm() gives
 * every message a managed object instance of its own from System.nanoTime(), and rows() filters on
 * that instance, so the tests share the database without seeing each other's rows.
 */
package com.renlalio.metrica.alarms.alarmservice.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.renlalio.metrica.alarms.alarmservice.AlarmService;
import com.renlalio.metrica.alarms.alarmservice.server.Alarm;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingBeanTest
{
    private static AlarmService service;
    private static Connection db;

    @BeforeClass
    public static void start() throws Exception
    {
        // These are set before the container starts; the export test expects alarmhost and 8080 as
        // the host name and port.
        System.setProperty("vallent.as.web.http.port", "8080");
        System.setProperty("vallent.applaction.host.name", "alarmhost");
        service = new AlarmService();
        db = DriverManager.getConnection(AlarmService.JDBC_URL, "postgres", "");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        db.close();
        service.close();
    }

    // A message with the required fields, for a managed object of its own.
    private static Properties alarm(String severity) throws Exception
    {
        Properties alarm = new Properties();
        alarm.load(new StringReader("MANAGED_OBJECT_CLASS=cell\nNOTIFICATION_IDENTIFIER=7\nEVENT_TYPE=communicationsAlarm\n"
            + "PROBABLE_CAUSE=lossOfSignal\nEVENT_TIME=1765990000000\nSPECIFIC_PROBLEM=link down"));
        return with(alarm, "MANAGED_OBJECT_INSTANCE", "cell-" + System.nanoTime(), "ALARM_SEVERITY", severity);
    }

    private static Properties with(Properties alarm, String... fieldsAndValues)
    {
        // A copy, so a base message can be reused; the arguments come as name and value pairs.
        Properties next = (Properties) alarm.clone();
        for (int i = 0; i < fieldsAndValues.length; i += 2)
        {
            next.setProperty(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return next;
    }

    // What the query selects for the alarm's managed object: "|" between columns, "\n" between rows.
    private static String rows(String sql, Properties alarm) throws Exception
    {
        PreparedStatement statement = db.prepareStatement(sql);
        statement.setString(1, alarm.getProperty("MANAGED_OBJECT_INSTANCE"));
        ResultSet rs = statement.executeQuery();
        StringBuilder rows = new StringBuilder();
        while (rs.next())
        {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
            {
                // Two rows of two columns give "5|MAJOR\n5|MINOR"; SQL NULL shows as null, and no
                // rows give an empty string.
                rows.append(i > 1 ? "|" : rows.length() > 0 ? "\n" : "").append(rs.getString(i));
            }
        }
        return rows.toString();
    }

    @Test
    public void newAlarmIsStoredWithItsFields() throws Exception
    {
        Properties message = with(alarm("MAJOR"), "TREND_INDICATION", "up", "REPORT_ID", "r1");
        long id = service.send(message).getAlarmId();
        // event_source, additional_text and ack are not in the message, yet the test expects
        // topic/AlarmTopic, a blank and false in the row, and PostgreSQL returns false as the text
        // f.
        assertEquals(id + "|cell|7|MAJOR|communicationsAlarm|lossOfSignal|1765990000000|link down|up|r1|topic/AlarmTopic| |f",
            rows("SELECT alarm_id, object_class, notification_id, severity, event_type, probable_cause, event_time, specific_problem, "
                + "trend_indication, report_id, event_source, additional_text, ack FROM alarm WHERE object_name = ?", message));
    }

    @Test
    public void sameKeyUpdatesTheAlarmAndKeepsItsAckUnlessGiven() throws Exception
    {
        Properties second = alarm("MINOR");
        // The first message sets the ack with blanks and mixed case; the second, without ack
        // fields, changes only the severity.
        service.send(with(second, "ALARM_SEVERITY", "MAJOR", "ACK", " True ", "ACK_USER", "operator", "ACK_COMMENT", "on it"));
        service.send(second);
        String sql = "SELECT severity, ack, ack_user_id, ack_comment FROM alarm WHERE object_name = ?";
        assertEquals("MINOR|t|operator|on it", rows(sql, second));
        // ACK false given alone clears the ack but leaves the user and comment as stored.
        service.send(with(second, "ACK", "false"));
        assertEquals("MINOR|f|operator|on it", rows(sql, second));
    }

    @Test
    public void clearedAlarmIsFollowedByANewOne() throws Exception
    {
        Properties raise = alarm("MAJOR");
        long id = service.send(raise).getAlarmId();
        // Clearing updates the same row, and the next raise makes a new one, since the active
        // lookup skips CLEARED rows.
        assertEquals(id, service.send(with(raise, "ALARM_SEVERITY", "CLEARED")).getAlarmId());
        assertNotEquals(id, service.send(raise).getAlarmId());
    }

    @Test
    public void eachMessageAddsALogRow() throws Exception
    {
        Properties raise = alarm("MAJOR");
        long id = service.send(raise).getAlarmId();
        service.send(with(raise, "ALARM_SEVERITY", "MINOR"));
        // One log row per message, each with the id of the single alarm row.
        assertEquals(id + "|MAJOR\n" + id + "|MINOR",
            rows("SELECT alarm_id, severity FROM alarm_log WHERE object_name = ? ORDER BY log_id", raise));
    }

    @Test
    public void exportCarriesTheStoredIdMergedAckHostAndPort() throws Exception
    {
        Properties first = with(alarm("MAJOR"), "ACK_COMMENT", "on it");
        service.send(first);
        Alarm a = service.send(with(first, "ALARM_SEVERITY", "MINOR"));
        // The export carries the stored id and the comment from the first message, though the
        // second message did not send one.
        assertEquals(rows("SELECT alarm_id FROM alarm WHERE object_name = ?", first) + "|MINOR|on it|alarmhost|8080",
            a.getAlarmId() + "|" + a.getSeverity() + "|" + a.getAckComment() + "|" + a.getHostName() + "|" + a.getPortId());
    }

    @Test
    public void alarmWithAMissingOrBadFieldIsNotValid() throws Exception
    {
        StringBuffer logged = new StringBuffer();
        // Collects the text of every record logged under the service's package; returning true
        // still lets the records through.
        java.util.logging.Logger.getLogger("com.renlalio.metrica.alarms.alarmservice").setFilter(r -> logged.append(r.getMessage()) != null);
        Properties message = alarm("MAJOR");
        assertNull(service.send(with(message, "EVENT_TIME", "now")));
        // A bad EVENT_TIME logs the read failure, then the invalid alarm, and nothing is exported.
        assertEquals("The alarm message could not be read.The alarm is not valid.", logged.toString());
        message.remove("ALARM_SEVERITY");
        assertNull(service.send(message));
        assertEquals("", rows("SELECT alarm_id FROM alarm WHERE object_name = ?", message));
    }
}
