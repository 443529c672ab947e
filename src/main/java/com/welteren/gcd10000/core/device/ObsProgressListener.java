/*
 * Relays OBS upload progress to the convert listener of the device that owns the upload task. The
 * listener never receives a value of 100, only lower percentages.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.util.LogUtil;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;

class ObsProgressListener implements ProgressListener {

    final ObsDevice.UploadTask uploadTask;

    ObsProgressListener(ObsDevice.UploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public void progressChanged(ProgressStatus status) {
        // When no convert listener is set, the progress is not logged either.
        if (null != uploadTask.device.convertListener) {
            LogUtil.error("core_", "progress:" + status.getTransferPercentage());
            if (100 != status.getTransferPercentage()) {
                uploadTask.device.convertListener.onProgress(status.getTransferPercentage());
            }
        }
    }
}
