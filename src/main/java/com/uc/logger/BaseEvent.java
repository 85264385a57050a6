package com.uc.logger;

/**
 * The root of the logger's event types.
 */
public class BaseEvent {
}
