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
    public String toString()
    {
        return m_uuid.toString();
    }
}
