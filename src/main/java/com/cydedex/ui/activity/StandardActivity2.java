package com.cydedex.ui.activity;

/**
 * <p>A second {@link StandardActivity} component, so a page stack can be opened over one already
 * showing in a StandardActivity (device settings over a device page).</p>
 */
public class StandardActivity2 extends StandardActivity {
}
