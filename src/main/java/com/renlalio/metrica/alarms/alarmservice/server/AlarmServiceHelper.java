package com.renlalio.metrica.alarms.alarmservice.server;

public class AlarmServiceHelper
{
    // True for "true" in any case, with blanks around it; false for anything else.
    public boolean stringToBoolean(String s)
    {
        return "true".equalsIgnoreCase(s.trim());
    }
}
