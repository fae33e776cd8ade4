/*
 * Runs the alarm service end to end. The constructor starts an embedded EJB container with the
 * AlarmDS DataSource, joins the in-VM broker, listens on the export topic and waits until
 * something consumes AlarmTopic. send then publishes one MapMessage and takes the next export, so
 * messages and exports are paired only by their order on one session. close stops the JMS
 * connection and then the container; main runs each given file through send and prints the result.
 */
package com.renlalio.metrica.alarms.alarmservice;

import com.renlalio.metrica.alarms.alarmservice.server.Alarm;

import java.io.FileReader;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQTopic;

// Starts the alarm service in embedded OpenEJB and sends each alarm file it is given to AlarmTopic.
public class AlarmService implements AutoCloseable
{
    /**
     * The tests open their own JDBC connection on this URL, so the container and the tests see one
     * database; setting alarms.jdbc.url changes both.
     */
    public static final String JDBC_URL = System.getProperty("alarms.jdbc.url", "jdbc:postgresql://localhost:5432/alarms");

    private final EJBContainer _container;
    private final Connection _connection;
    private final Session _session;
    private final MessageConsumer _exports;

    public AlarmService() throws JMSException
    {
        Properties properties = new Properties();
        properties.put("AlarmDS", "new://Resource?type=DataSource");
        properties.put("AlarmDS.JdbcDriver", "org.postgresql.Driver");
        properties.put("AlarmDS.UserName", "postgres");
        properties.put("AlarmDS.JdbcUrl", JDBC_URL);
        _container = EJBContainer.createEJBContainer(properties);

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost");
        // Without this, ActiveMQ refuses to deserialize the Alarm in an ObjectMessage and
        // getObject() fails.
        factory.setTrustAllPackages(true);
        _connection = factory.createConnection();
        // Consumers receive nothing until the connection is started.
        _connection.start();
        _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // This is made before any send, because a non-durable topic consumer only gets messages
        // published after it exists.
        _exports = _session.createConsumer(_session.createTopic("jms/AlarmExportTopic"));
        // AlarmTopic is not durable: wait until the bean has subscribed, which the advisory tells.
        _session.createConsumer(AdvisorySupport.getConsumerAdvisoryTopic(new ActiveMQTopic("AlarmTopic"))).receive(30000);
    }

    // Returns the alarm that the bean exported for this message, or null if none came in 5 seconds.
    public Alarm send(Properties alarm) throws JMSException
    {
        MapMessage message = _session.createMapMessage();
        for (String name : alarm.stringPropertyNames())
        {
            // Every field is sent as a string, so parsing numbers and booleans is left to the
            // receiver.
            message.setString(name, alarm.getProperty(name));
        }
        _session.createProducer(_session.createTopic("AlarmTopic")).send(message);
        ObjectMessage export = (ObjectMessage) _exports.receive(5000);
        return export == null ? null : (Alarm) export.getObject();
    }

    public void close() throws JMSException
    {
        _connection.close();
        _container.close();
    }

    public static void main(String[] args) throws Exception
    {
        try (AlarmService service = new AlarmService())
        {
            for (String file : args)
            {
                Properties alarm = new Properties();
                // Each file uses the Properties format, with one name=value per line.
                alarm.load(new FileReader(file));
                Alarm a = service.send(alarm);
                System.out.println(file + ": " + (a == null ? "no alarm was exported" : "exported alarm " + a.getAlarmId()
                    + " " + a.getKey() + " severity " + a.getSeverity() + " ack " + a.getAck() + " "
                    + a.getAckUserId() + " " + a.getAckComment()));
            }
        }
    }
}
