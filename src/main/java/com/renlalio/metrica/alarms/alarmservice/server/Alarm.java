/*
 * Holds one alarm as a serializable bean: AlarmManager turns its twenty stored fields into
 * statement parameters and sets its id, and AlarmExportHelper sends the whole object in an
 * ObjectMessage. The three ack setters also raise matching validity flags, and nothing resets
 * them, so a caller can tell ack values that were set from the defaults of a new instance.
 * getBasicActiveAlarm fills only the id and ack fields of a fresh instance, and it clears the
 * inactive flag when it finds a stored alarm.
 */
package com.renlalio.metrica.alarms.alarmservice.server;

import java.io.Serializable;

/**
 * An alarm raised on a managed object, as stored in table alarm and exported.
 */
public class Alarm implements Serializable
{
    /**
     * These are zero until AlarmManager sets an id; both times are bound to the store as Long
     * values.
     */
    private long _alarmId, _lastUpdateTime, _eventTime;
    private String _objectClass, _objectName, _notificationId, _severity, _eventType, _probableCause, _eventSource,
        _specificProblem, _trendIndication, _monitoredAttribute, _additionalText, _predicate, _ackUserId, _ackComment,
        _reportId, _hostName;
    /**
     * False on a new instance; getBasicActiveAlarm sets it from the stored row.
     */
    private boolean _ack;
    /**
     * Zero unless set; it is bound as an Integer.
     */
    private int _portId;

    // Whether the ack fields were set; mergeAlarms takes the stored values of the others.
    private boolean _ackValidity, _ackUserIdValidity, _ackCommentValidity;

    // False once read from the store as the active alarm.
    private boolean _inActive = true;

    public long getAlarmId() { return _alarmId; }
    public void setAlarmId(long alarmId) { _alarmId = alarmId; }
    public String getObjectClass() { return _objectClass; }
    public void setObjectClass(String objectClass) { _objectClass = objectClass; }
    public String getObjectName() { return _objectName; }
    public void setObjectName(String objectName) { _objectName = objectName; }
    public String getNotificationId() { return _notificationId; }
    public void setNotificationId(String notificationId) { _notificationId = notificationId; }
    public String getSeverity() { return _severity; }
    public void setSeverity(String severity) { _severity = severity; }
    public String getEventType() { return _eventType; }
    public void setEventType(String eventType) { _eventType = eventType; }
    public String getProbableCause() { return _probableCause; }
    public void setProbableCause(String probableCause) { _probableCause = probableCause; }
    public long getLastUpdateTime() { return _lastUpdateTime; }
    public void setLastUpdateTime(long lastUpdateTime) { _lastUpdateTime = lastUpdateTime; }
    public long getEventTime() { return _eventTime; }
    public void setEventTime(long eventTime) { _eventTime = eventTime; }
    public String getEventSource() { return _eventSource; }
    public void setEventSource(String eventSource) { _eventSource = eventSource; }
    public String getSpecificProblem() { return _specificProblem; }
    public void setSpecificProblem(String specificProblem) { _specificProblem = specificProblem; }
    public String getTrendIndication() { return _trendIndication; }
    public void setTrendIndication(String trendIndication) { _trendIndication = trendIndication; }
    public String getMonitoredAttribute() { return _monitoredAttribute; }
    public void setMonitoredAttribute(String monitoredAttribute) { _monitoredAttribute = monitoredAttribute; }
    public String getAdditionalText() { return _additionalText; }
    public void setAdditionalText(String additionalText) { _additionalText = additionalText; }
    public String getPredicate() { return _predicate; }
    public void setPredicate(String predicate) { _predicate = predicate; }
    public boolean getAck() { return _ack; }
    /**
     * This raises _ackValidity even when the value is false, so an alarm read by
     * getBasicActiveAlarm has all three flags set, whatever the row held.
     */
    public void setAck(boolean ack) { _ack = ack; _ackValidity = true; }
    public String getAckUserId() { return _ackUserId; }
    public void setAckUserId(String ackUserId) { _ackUserId = ackUserId; _ackUserIdValidity = true; }
    public String getAckComment() { return _ackComment; }
    public void setAckComment(String ackComment) { _ackComment = ackComment; _ackCommentValidity = true; }
    public String getReportId() { return _reportId; }
    public void setReportId(String reportId) { _reportId = reportId; }
    public int getPortId() { return _portId; }
    public void setPortId(int portId) { _portId = portId; }
    public String getHostName() { return _hostName; }
    public void setHostName(String hostName) { _hostName = hostName; }
    /**
     * Each flag only turns true, through its setter; a new Alarm reports false for all three.
     */
    public boolean getAckValidity() { return _ackValidity; }
    public boolean getAckUserIdValidity() { return _ackUserIdValidity; }
    public boolean getAckCommentValidity() { return _ackCommentValidity; }
    /**
     * True for a new Alarm; false only after getBasicActiveAlarm found an uncleared row for the
     * key.
     */
    public boolean isInActive() { return _inActive; }
    public void setInActive(boolean inActive) { _inActive = inActive; }

    // Object class, object instance and notification id, which together identify the alarm.
    public String getKey()
    {
        // Class cell, instance cell-42 and notification id 7 give cell/cell-42/7; a null part
        // appears as the text null.
        return _objectClass + "/" + _objectName + "/" + _notificationId;
    }
}
