package com.melvirel.cpc.bsf.util;

/**
 * This class declares the function which handles the log handler.
 *
 */
public interface EventLogListener
{

    /**
     * This function gets called when the EventLogger receives a dispatch
     * request from EventLog. This function resides in EventLogListener
     * interface and the user should implement the functionality.
     * This function gets called when the EventLogger receives a dispatch
     * request.
     *
     * @param category source of the record. Usually it is
     *                 for the system or for the user.
     * @param type type of log record. Usually it is an information, warning,
     *             or an error
     * @param source source of the message.
     * @param id id of the message.
     * @param message description of the log entry
     */
    void dispatchLogEntry(String category, int type, String source, int id,
       String message);
}
