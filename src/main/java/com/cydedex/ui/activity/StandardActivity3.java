package com.cydedex.ui.activity;

/**
 * <p>A third {@link StandardActivity} component, for pages opened over a
 * {@link StandardActivity2} (a group member's settings).</p>
 */
public class StandardActivity3 extends StandardActivity {
}
