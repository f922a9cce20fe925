package com.cydedex.ui.event.detail.alarm;

import com.cydedex.data.AlarmItem;

/**
 * One alarm in the detail screen's play list.
 */
class AlarmItemHolder {
    final AlarmItem alarmItem;

    AlarmItemHolder(AlarmItem alarmItem) {
        this.alarmItem = alarmItem;
    }
}
