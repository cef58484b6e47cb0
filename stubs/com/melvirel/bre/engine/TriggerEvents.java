// Stand-in for the rules engine's trigger events: the data change that starts a rule session.
package com.melvirel.bre.engine;

public enum TriggerEvents
{
    INSERT, UPDATE, DELETE
}
