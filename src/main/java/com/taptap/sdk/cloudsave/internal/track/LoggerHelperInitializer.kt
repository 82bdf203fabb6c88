/*
 * Acts as a function that builds the cloud-save openlog from the tracker's service.
 */
package com.taptap.sdk.cloudsave.internal.track

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

internal object LoggerHelperInitializer : () -> ITapOpenlog {

    override fun invoke(): ITapOpenlog {
        // Each invoke calls obtainOpenlog again; this object keeps no cached instance.
        return CloudSaveTracker.openLogService.obtainOpenlog("TapCloudSave", "4.10.7")
    }
}
