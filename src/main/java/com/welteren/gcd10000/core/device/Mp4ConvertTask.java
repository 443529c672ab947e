package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.util.LogUtil;

import java.io.File;

/**
 * Closes the native MP4 converter identified by converterHandle and drops its index from
 * mp4ConvertIndexSet. If sourcePath exists, deletes targetPath (when present) and signals
 * mp4OverListener.onSuccess(sourcePath).
 */
class Mp4ConvertTask implements Runnable {
    final TsPlayManager owner;
    final int converterHandle;
    final String sourcePath;
    final String targetPath;

    Mp4ConvertTask(TsPlayManager owner, int converterHandle, String sourcePath, String targetPath) {
        this.owner = owner;
        this.converterHandle = converterHandle;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        // 1. 停止转换
        int result = Mp4V2Converter.destroy(converterHandle);
        owner.mp4ConvertIndexSet.remove(converterHandle);
        LogUtil.error("onProgress_", "destroy:" + result);
        // Success is judged only by sourcePath existing. When it is missing, targetPath is kept
        // and no listener is called.
        if (new File(sourcePath).exists()) {
            File tsFile = new File(targetPath);
            if (tsFile.exists()) tsFile.delete();
            LogUtil.debug("core", "prv_delete" + targetPath);

            // 2. 生成文件成功
            if (null != owner.mp4OverListener) {
                owner.mp4OverListener.onSuccess(sourcePath);
            }
        }
    }
}
