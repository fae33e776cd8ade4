package com.renlalio.metrica.alarms.alarmservice.mdb;

import com.renlalio.metrica.alarms.alarmservice.server.Alarm;
import com.renlalio.metrica.alarms.alarmservice.server.AlarmExportHelper;
import com.renlalio.metrica.alarms.alarmservice.server.AlarmManager;
import com.renlalio.metrica.alarms.alarmservice.server.AlarmServiceHelper;
import com.renlalio.metrica.alarms.alarmservice.server.AlarmServiceLog;
import com.renlalio.metrica.alarms.alarmservice.server.DatabaseManager;
import com.renlalio.metrica.cs.logservice.LogManager;
import com.renlalio.metrica.cs.logservice.Logger;
import com.renlalio.metrica.cs.util.MetricaCorbaBusinessException;
import com.renlalio.metrica.cs.util.MetricaCorbaSystemException;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * 
 * This class is the Alarm Message-Driven Bean.  Alarms posted on the Alarms topic are
 * are consumed by instances of this bean for processing and persistence.
 *
 **/


public class MessagingBean implements MessageDrivenBean,
                                      MessageListener
{
    // The alarmManager deals with the persistence/retrieval of alarms.
    // We'll set it when prepare the connection.
    AlarmManager _alarmManager = null;

    /**
     * Read once at class load. If the property is missing or not an integer, parseInt throws and
     * the class fails to initialise.
     */
    private static int AS_HTTP_PORT    =
     Integer.parseInt( System.getProperty("vallent.as.web.http.port" ));

    /**
     * This is null when the property is not set. It is copied unchanged into every alarm.
     */
    private static String AS_HOST_NAME = System.getProperty("vallent.applaction.host.name" );


    // Serializes querying and updating / creating alarm state across bean instances.
    private static final Object stateManagementMutexLock = new Object();

    // Connection taken from the pool for the current message.
    private Connection pooledConnection = null;

   private AlarmServiceHelper _helper = new AlarmServiceHelper();

    private static final Logger _log  = LogManager.getLogger("com.renlalio.metrica.alarms.alarmservice");
    private static org.apache.log4j.Logger logger = LogHelper.getLogger(MessagingBean.class);

    /**
     * The message driven context for the bean
     */
    private MessageDrivenContext context;


    /**
     * {@inheritDoc}
     * @see javax.ejb.MessageDrivenBean#setMessageDrivenContext(javax.ejb.MessageDrivenContext)
     */
    public void setMessageDrivenContext(MessageDrivenContext newContext) throws EJBException
    {
       context = newContext;
    }

    /**
     * {@inheritDoc}
     * @see javax.ejb.MessageDrivenBean#ejbRemove()
     */
    public void ejbRemove() throws EJBException
    {

    }

    /**
     * {@inheritDoc}
     * @see javax.ejb.MessageDrivenBean#ejbCreate()
     */
    public void ejbCreate()
    {
        // intentionally left blank.
    }

    /**
     * {@inheritDoc}
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message alarmMessage)
    {
      try{
        try{
           prepareConnection();
        }catch(SQLException sqle){
          _log.log( AlarmServiceLog.SQL_EXCEPTION,sqle);
          throw new EJBException(sqle);
        }
        // Only MapMessage is handled; any other message type fails this cast with
        // ClassCastException.
        Alarm alarm = constructAlarm((MapMessage)alarmMessage);

        if (null == alarm)
        {
            _log.log(AlarmServiceLog.ALARM_NOT_VALID);
        }
        else
        {
	  logger.debug("onMessage() - manage alarm");
	  // Export runs after persistence so that it sends the alarm as returned by the manager, not
	  // the raw message.
	  Alarm resultAlarm = manageAlarm(alarm);

	  logger.debug("onMessage() - export alarm");
            exportAlarm(resultAlarm);
	  logger.debug("onMessage() - alarm processing complete");
        }
      }finally{
      // Each message takes its own pooled connection and returns it here, so no connection is held
      // between messages.
      cleanUpConnection();
      }
    }

   
    private void cleanUpConnection()
    {
        WmSqlUtil.closeConnection(pooledConnection);
    }

    private Alarm manageAlarm(Alarm incomingAlarm)
    {
        return persistAlarmState(incomingAlarm);
    }

    /**
     * Construct an alarm out of the JMS message
     * @param alarmMessage
     * @return The Alarm if all is good, null otherwise
     */
    private Alarm constructAlarm(MapMessage alarmMessage)
    {
        Alarm alarm = new Alarm();

        try
        {
            alarm.setAlarmId(0);
      	    alarm.setObjectClass(this.getString(alarmMessage,"MANAGED_OBJECT_CLASS",true,null));
	    alarm.setObjectName(this.getString(alarmMessage,"MANAGED_OBJECT_INSTANCE",true,null));
	    // A missing notification id becomes "0". All such alarms for the same object class and
	    // instance then match the same active alarm in persistAlarmState.
	    alarm.setNotificationId(this.getString(alarmMessage,"NOTIFICATION_IDENTIFIER",false,"0"));
	    alarm.setSeverity(this.getString(alarmMessage,"ALARM_SEVERITY",true,null));
	    alarm.setEventType(this.getString(alarmMessage,"EVENT_TYPE",true,null)); alarm.setProbableCause(this.getString(alarmMessage,"PROBABLE_CAUSE",true,null));
	    alarm.setLastUpdateTime(System.currentTimeMillis());
	    // EVENT_TIME must be a decimal long, else the alarm is not valid.
	    alarm.setEventTime(new Long(this.getString(alarmMessage,"EVENT_TIME",true,null)));
	    alarm.setEventSource(this.getString(alarmMessage,"EVENT_SOURCE",false,"topic/AlarmTopic"));
	    alarm.setSpecificProblem(this.getString(alarmMessage,"SPECIFIC_PROBLEM",true,null)); 
	    alarm.setTrendIndication(this.getString(alarmMessage,"TREND_INDICATION",false,null)); 
	    // These optional fields default to a single space rather than null.
	    alarm.setMonitoredAttribute(this.getString(alarmMessage,"MONITORED_ATTRIBUTE",false," ")); 
	    alarm.setAdditionalText(this.getString(alarmMessage,"ADDITIONAL_TEXT",false," "));
	    alarm.setPredicate(this.getString(alarmMessage,"ALARM_PREDICATE",false," "));

            // Ack fields are set only when present, so a message without them leaves the Alarm
            // defaults in place.
            if( alarmMessage.getString("ACK") != null )
            {
            alarm.setAck( _helper.stringToBoolean(alarmMessage.getString("ACK")));
            }

            if( alarmMessage.getString("ACK_USER") != null )
            {
            alarm.setAckUserId(alarmMessage.getString("ACK_USER"));
            }

            if( alarmMessage.getString("ACK_COMMENT") != null )
            {
            alarm.setAckComment(alarmMessage.getString("ACK_COMMENT"));
            }
            if( alarmMessage.getString("REPORT_ID") != null )
            {
            alarm.setReportId(alarmMessage.getString("REPORT_ID"));
            }
            alarm.setPortId(AS_HTTP_PORT);
            alarm.setHostName(AS_HOST_NAME);
            
        }
        catch(JMSException | NumberFormatException e)
        {
            // A single missing or bad required field discards the whole alarm. onMessage then logs it as
            // not valid and skips persistence and export.
            _log.log(AlarmServiceLog.ALARM_MESSAGE_FAILED, e);
            alarm = null;
        }

        return alarm;

    }

    /**
     * Get a string from the JMS message.  Deal with missing values
     * @param message
     * @param fieldName
     * @param isRequired
     * @param defaultValue
     * @return The resultant value
     * @throws JMSException
     */
   private String getString(MapMessage message, String fieldName, boolean isRequired, String defaultValue) throws JMSException
   {
        // Only an absent field counts as missing. An empty string is returned as is, even for
        // required fields.
        String s = message.getString(fieldName);

        if (null == s)
        {
            if (isRequired)
            {
                throw new JMSException("Alarm has missing field " + fieldName);
            }
            else
            {
                s = defaultValue;
            }
        }

        return s;
    }

    /**
     * This method will check the database for the current state of the incoming alarm.
     * Based on the return value, properties of the alarm will be appropriately updated
     * and persisted.
     *
     * @param incomingAlarm
     * @return The updated alarm
     */
    private Alarm persistAlarmState(Alarm incomingAlarm)
    {
        Alarm activeAlarm = null;
        Alarm resultAlarm = null;

        // Lookup and insert/update happen under one lock so that concurrent
        // messages for the same alarm are handled one after the other.
        synchronized(stateManagementMutexLock)
        {
            logger.debug( "persistAlarmState(): in synchronized block for: " + incomingAlarm.getKey() );

            // See if any active alarm matches this incoming alarm (for the same managed
            // object and on the same notification id.
            try
            {
              activeAlarm = _alarmManager.getBasicActiveAlarm(pooledConnection, incomingAlarm.getNotificationId(),
                                                                          incomingAlarm.getObjectClass(), incomingAlarm.getObjectName()) ;
            }
            catch(SQLException sqle)
            {
                _log.log(AlarmServiceLog.ALARM_SELECT_FAILED, sqle);
                throw new EJBException(sqle);
            }


            // If none, then insert
            if (activeAlarm.isInActive())
            {
                try{
		logger.debug( "persistAlarmState() - creating a new alarm");  
		resultAlarm = _alarmManager.createAlarm(pooledConnection, incomingAlarm);
                }catch(SQLException sqle){
                _log.log( AlarmServiceLog.ALARM_CREATION_FAILED,sqle);
                throw new EJBException(sqle);
                }
            }
            else
            {     
		
		// Active alarm found, update it
                try
                {    
		  logger.debug( "persistAlarmState() -  mergeAlarms"); 
		  Alarm mergedAlarm = mergeAlarms(activeAlarm, incomingAlarm);

                            // The update is keyed by the stored alarm's id, not the incoming one,
                            // which is always 0.
                            resultAlarm = _alarmManager.updateAlarm(pooledConnection,
                            activeAlarm.getAlarmId(),
                            mergedAlarm);
                           
                }
		catch(SQLException sqle)
                {
                    _log.log( AlarmServiceLog.ALARM_UPDATE_FAILED, sqle);
                    throw new EJBException(sqle);
                }
             
            }
            logger.debug( "persistAlarmState(): exiting synchronized block");
        }  

    // Now log the alarm
        try
        {    	
	  // This runs outside the lock, so other messages may persist before this alarm is logged.
	  logger.debug( "persistAlarmState() calling logAlarm()"); 
	  _alarmManager.logAlarm(pooledConnection,resultAlarm ); 
        }
	  catch(SQLException sqle)
	  {     // not a show stopper.  Just log the error and go on
	    _log.log(AlarmServiceLog.RECOVERABLE_EXCEPTION, sqle);
        }

        return resultAlarm;
    }

    /**
    * Copy the ack fields of the active alarm into the incoming alarm where
    * the incoming alarm does not carry valid ones.
    * @param activeAlarm
    * @param incomingAlarm
    * @return The incoming alarm
    */
    private Alarm mergeAlarms(Alarm activeAlarm, Alarm incomingAlarm)
    {
      
       // An incoming ack value is kept when valid. Otherwise the stored value carries over, so a
       // later message without ack data does not clear an earlier acknowledgement.
       if (!incomingAlarm.getAckValidity()){
            incomingAlarm.setAck( activeAlarm.getAck());
       }
       if (!incomingAlarm.getAckUserIdValidity()){             
            incomingAlarm.setAckUserId(activeAlarm.getAckUserId());
       }
       if (!incomingAlarm.getAckCommentValidity()){
            incomingAlarm.setAckComment(activeAlarm.getAckComment());
       }
             
       return incomingAlarm;
    }


    /**
    * Export the alarm
    *
    * @param alarm
    */
     private void exportAlarm(Alarm alarm)
     {
         try
         {
             // Perform the export
             AlarmExportHelper exporter = new AlarmExportHelper();
             exporter.exportAlarm(alarm);
         }
         catch(MetricaCorbaBusinessException mcbe)
         {
             // Export is best effort; failures are ignored.
         }
         catch(MetricaCorbaSystemException mcse)
         {
             // Export is best effort; failures are ignored.
         }
     }

    /**
    * Prepare the connection
    *
    * @throws SQLException if no pooled connection can be obtained
    */
    private void prepareConnection() throws SQLException
    {
        try
        {
            pooledConnection = DatabaseManager.getPooledConnection();
	    // A fresh AlarmManager is created for every message, together with the connection.
	    _alarmManager = new AlarmManager();
        }
        catch(SQLException e)
        {
            _log.log(AlarmServiceLog.DATABASE_CONNECT_FAILED, e);
            // SQLException is rethrown to onMessage; LocalizedException stops the message here.
            throw e;
        }
        catch(LocalizedException le)
        {
            _log.log(AlarmServiceLog.DATABASE_CONNECT_FAILED, le);
            throw new EJBException(le);
        }

    }

     /**
    * Returns the trimmed value of the named property, reporting missing or empty values.
    *
    * @param name the property name
    * @param props the properties to read from
    * @return java.lang.String
    */
    public static String getProperty(String name, Properties props)
    {
    
        String s = props.getProperty(name);
    
        // A missing property returns null, and no trim is attempted.
        if (s == null)
        {
            System.out.println("The property is null: " + name);
            return null;
        }
        // Only a truly empty value is reported. A whitespace-only value such as "  " has length 2,
        // passes silently and is returned as "" after trim.
        if (s.length() == 0)
        {
           System.out.println("The property is empty: " + name);
        }
        return s.trim();
    }
    
}
