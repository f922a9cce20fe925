/*
 * Runs on the UI thread after BuildHubDevicesTask and opens the device selection page, or the
 * failure page when nothing was converted.
 */
package com.cydedex.ui.devadd;

class ShowAddResultTask implements Runnable {
    final BuildHubDevicesTask buildTask;

    ShowAddResultTask(BuildHubDevicesTask buildTask) {
        this.buildTask = buildTask;
    }

    @Override
    public void run() {
        // Even when the server returned devices, the list is empty if every conversion returned
        // null, and that case is reported as ERR_DEV_EMPTY.
        if (this.buildTask.devices.size() <= 0) {
            this.buildTask.state.errorCode = 2;
            this.buildTask.callback.fragment.addFragment(AddDevFailedFragment.newInstance(this.buildTask.state), true);
            return;
        }
        this.buildTask.callback.fragment.addFragment(SelectDeviceFragment.newInstance(this.buildTask.state, this.buildTask.devices), true);
    }
}
