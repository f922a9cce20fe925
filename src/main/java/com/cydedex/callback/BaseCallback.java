package com.cydedex.callback;

/**
 * Common type of the callbacks that screen parts hand to each other.
 */
public interface BaseCallback {
}
