/*
 * Lets a service receive the schedule engine from the code that builds it.
 */
package com.dornemex.abi.schedule;

/**
 * A service that works with scheduled jobs; the server hands it the schedule engine.
 */
public interface IScheduleEngineable {

    void setScheduleEngine(IScheduleEngine scheduleEngine);
}
