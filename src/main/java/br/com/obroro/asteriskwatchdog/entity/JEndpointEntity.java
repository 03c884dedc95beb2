/*
 * Holds one endpoint's state: its extension, context, registration status, a call counter, a
 * blocked flag with its time, and a map of contacts. Identity rests on the extension alone, so
 * equals and hashCode treat two objects with the same extension as equal even if their status or
 * counts differ. toString leaves out the call, block and contact fields.
 */
package br.com.obroro.asteriskwatchdog.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class JEndpointEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long   dateReceived;
    private String extension      = null;
    private String context        = null;
    private String registerStatus = null;
    private int    callCount      = 0;
    private boolean callBlocked    = false;
    /**
     * Starts at -1 and keeps that value until setDateBlocked is called; setting callBlocked does
     * not change it, nor the reverse.
     */
    private long   dateBlocked      = -1;

    /**
     * Created in the constructor, so it is not null after construction; it is package-visible
     * rather than private.
     */
    Map<String, String> contacts  = null;

    public JEndpointEntity()
    {
        this.contacts = new HashMap<>();
    }

    @Override
    public String toString()
    {
        return "JEndpointEntity{dateReceived=" + dateReceived + ", extension=" + extension + ", context=" + context + ", registerStatus=" + registerStatus + '}';
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // A null extension hashes to 0, giving 53 * 7 = 371; this matches equals, where two null
        // extensions compare equal.
        hash = 53 * hash + Objects.hashCode(extension);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // base instance with the same extension.
        if (getClass() != obj.getClass())
            return false;
        JEndpointEntity other = (JEndpointEntity) obj;
        return Objects.equals(this.extension, other.extension);
    }

    public long getDateReceived()
    {
        return dateReceived;
    }

    public void setDateReceived(long dateReceived)
    {
        this.dateReceived = dateReceived;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public String getRegisterStatus()
    {
        return registerStatus;
    }

    public void setRegisterStatus(String registerStatus)
    {
        this.registerStatus = registerStatus;
    }

    public int getCallCount()
    {
        return callCount;
    }

    public void setCallCount(int callCount)
    {
        this.callCount = callCount;
    }

    public boolean isCallBlocked()
    {
        return callBlocked;
    }

    public void setCallBlocked(boolean callBlocked)
    {
        this.callBlocked = callBlocked;
    }

    public long getDateBlocked()
    {
        return dateBlocked;
    }

    public void setDateBlocked(long dateBlocked)
    {
        this.dateBlocked = dateBlocked;
    }

    public int addContacts(String key, String value)
    {
        // put replaces the value under an existing key, so the returned size counts distinct keys:
        // adding key "a" twice returns 1 both times.
        this.contacts.put(key, value);
        return this.contacts.size();
    }
}
