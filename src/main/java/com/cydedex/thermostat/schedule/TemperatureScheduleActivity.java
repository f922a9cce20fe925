package com.cydedex.thermostat.schedule;

import com.cydedex.ui.activity.StandardActivity;

/**
 * Hosts the thermostat's weekly schedule pages (the page class comes in "extra_fragment", the
 * device in "device_item"), as its own task entry next to the thermostat home.
 */
public class TemperatureScheduleActivity extends StandardActivity {
}
