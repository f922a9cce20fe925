package com.cydedex.data;

/**
 * Battery level buckets of a battery device. value() is the percentage a level starts at, the
 * number stored in battery_level.
 */
public enum BatteryLevel {
    EMPTY(0),
    LOW(20),
    HIGH_50(50),
    HIGH_75(75),
    HIGH_80(80),
    FULL(100);

    private final int value;

    BatteryLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The highest level that the given value reaches; EMPTY below 20. */
    public static BatteryLevel valueOf(int value) {
        BatteryLevel result = EMPTY;
        for (BatteryLevel level : values()) {
            if (value >= level.value) {
                result = level;
            }
        }
        return result;
    }
}
