/*
 * Publishes one alarm to the topic bound at java:comp/env/jms/AlarmExportTopic, through a
 * connection from AlarmExportFactory. Each call looks both up again and opens and closes its own
 * connection, so calls share no state. A null alarm raises the business exception, and naming and
 * JMS failures raise the system exception with the cause attached.
 */
package com.renlalio.metrica.alarms.alarmservice.server;

import com.renlalio.metrica.cs.util.MetricaCorbaBusinessException;
import com.renlalio.metrica.cs.util.MetricaCorbaSystemException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AlarmExportHelper
{
    // Sends the alarm as an ObjectMessage to the alarm export topic.
    public void exportAlarm(Alarm alarm) throws MetricaCorbaBusinessException, MetricaCorbaSystemException
    {
        if (alarm == null)
        {
            throw new MetricaCorbaBusinessException("There is no alarm to export");
        }
        try
        {
            InitialContext context = new InitialContext();
            ConnectionFactory factory = (ConnectionFactory) context.lookup("java:comp/env/jms/AlarmExportFactory");
            Topic topic = (Topic) context.lookup("java:comp/env/jms/AlarmExportTopic");
            // Closing the connection also closes the session and producer made from it; sending
            // needs no start().
            try (Connection connection = factory.createConnection())
            {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createProducer(topic).send(session.createObjectMessage(alarm));
            }
        }
        catch (NamingException | JMSException e)
        {
            throw new MetricaCorbaSystemException("The alarm could not be exported", e);
        }
    }
}
