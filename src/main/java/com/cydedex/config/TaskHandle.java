package com.cydedex.config;

/**
 * Something started that can be stopped; cancel returns whether it was stopped.
 */
public interface TaskHandle {
    boolean cancel();
}
