/*
 * A Kotlin object holding one TapOpenlogService, created when the object is first used.
 */
package com.taptap.sdk.cloudsave.internal.track

import com.taptap.sdk.kit.internal.openlog.TapOpenlogService

/**
 * Holds the kit's openlog service that the cloud-save openlog is obtained from.
 */
internal object CloudSaveTracker {

    val openLogService = TapOpenlogService()
}
