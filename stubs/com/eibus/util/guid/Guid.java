// Stand-in for the host platform's GUID value: a random UUID, shown by toString().
package com.eibus.util.guid;

import java.util.UUID;

public final class Guid
{
    private final UUID m_uuid;

    private Guid(UUID uuid)
    {
        m_uuid = uuid;
    }

    public static Guid createGuid()
    {
        return new Guid(UUID.randomUUID());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Guid && ((Guid) other).m_uuid.equals(m_uuid);
    }

    @Override
    public int hashCode()
    {
        return m_uuid.hashCode();
    }

    @Override
    public String toString()
    {
        return m_uuid.toString();
    }
}
