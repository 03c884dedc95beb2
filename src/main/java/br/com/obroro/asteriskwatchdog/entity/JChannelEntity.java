/*
 * Holds one tracked call as plain mutable fields plus a map of channel variables, and no setter
 * checks its input. The channel controller creates it from a Newchannel event and keeps updating
 * the same instance as later legs, state changes and variables arrive, as
 * JAsteriskChannelControllerTest shows. So the fields show the latest event, not the first one.
 * JChannelBusinessTest ties hang-up decisions to the received time, the state and hangUpCount.
 */
package br.com.obroro.asteriskwatchdog.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One tracked call. equals and hashCode are left to Object: the channel controller rewrites the
 * fields of an entity while it sits in its HashSet, so identity is what keeps it removable.
 */
public class JChannelEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Received time of the event that opened the call, 0 until set. JChannelBusinessTest
     * back-dates it through the Newchannel event so that a call looks minutes or hours old.
     */
    private long    dateReceived;
    private String  callerIdName      = null;
    private String  callerIdNum       = null;
    private String  channel           = null;
    /**
     * Boxed so that it stays null until an event supplies a state. Unboxing a null into an int
     * comparison would throw a NullPointerException.
     */
    private Integer channelState      = null;
    private String  channelStateDesc  = null;
    private String  connectedLineName = null;
    private String  connectedLineNum  = null;
    private String  exten             = null;
    private String  context           = null;
    /**
     * The key that calls are looked up by. Legs of one call share it, which is how a second leg
     * updates this entity instead of creating a new one.
     */
    private String  linkedId          = null;
    private String  uniqueId          = null;
    /**
     * Hang-up requests sent so far for this call. JChannelBusinessTest expects it to reach 10, and
     * no more, when the call is dropped from tracking.
     */
    private int     hangUpCount       = 0;

    Map<String, String> variables = null;

    public JChannelEntity()
    {
        // The map is created here, so addVariables and getVariable work on a freshly built entity
        // without a null check.
        this.variables = new HashMap<>();
    }

    @Override
    public String toString()
    {
        // The variables map is left out, so a logged entity shows only its fixed call fields.
        return "JChannelEntity{dateReceived=" + dateReceived + ", callerIdName=" + callerIdName + ", callerIdNum=" + callerIdNum + ", channel=" + channel + ", channelState=" + channelState + ", channelStateDesc=" + channelStateDesc + ", connectedLineName=" + connectedLineName + ", connectedLineNum=" + connectedLineNum + ", exten=" + exten + ", context=" + context + ", linkedId=" + linkedId + ", uniqueId=" + uniqueId + ", hangUpCount=" + hangUpCount + '}';
    }

    public long getDateReceived()
    {
        return dateReceived;
    }

    public void setDateReceived(long dateReceived)
    {
        this.dateReceived = dateReceived;
    }

    public void setCallerIdName(String callerIdName)
    {
        this.callerIdName = callerIdName;
    }

    public String getCallerIdNum()
    {
        return callerIdNum;
    }

    public void setCallerIdNum(String callerIdNum)
    {
        this.callerIdNum = callerIdNum;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public Integer getChannelState()
    {
        return channelState;
    }

    public void setChannelState(Integer channelState)
    {
        this.channelState = channelState;
    }

    public void setChannelStateDesc(String channelStateDesc)
    {
        this.channelStateDesc = channelStateDesc;
    }

    public void setConnectedLineName(String connectedLineName)
    {
        this.connectedLineName = connectedLineName;
    }

    public void setConnectedLineNum(String connectedLineNum)
    {
        this.connectedLineNum = connectedLineNum;
    }

    public String getExten()
    {
        return exten;
    }

    public void setExten(String exten)
    {
        this.exten = exten;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public String getLinkedId()
    {
        return linkedId;
    }

    public void setLinkedId(String linkedId)
    {
        this.linkedId = linkedId;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public int getHangUpCount()
    {
        return hangUpCount;
    }

    public void setHangUpCount(int hangUpCount)
    {
        this.hangUpCount = hangUpCount;
    }

    /**
     * Returns the variable count after the put; a variable set again replaces its old value.
     */
    public int addVariables(String key, String value)
    {
        this.variables.put(key, value);
        return this.variables.size();
    }

    /**
     * Returns the map itself, not a copy, so changes made through it change this entity. As a
     * HashMap it has no synchronization of its own.
     */
    public Map<String, String> getVariable()
    {
        return variables;
    }
}
