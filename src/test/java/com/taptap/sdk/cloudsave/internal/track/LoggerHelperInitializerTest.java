/*
 * Checks that LoggerHelperInitializer.INSTANCE, called as a Kotlin Function0, supplies the openlog
 * held for project TapCloudSave at version 4.10.7.
 */
package com.taptap.sdk.cloudsave.internal.track;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog;

import kotlin.jvm.functions.Function0;

import org.junit.Test;

public class LoggerHelperInitializerTest {

    @Test
    public void suppliesTheCloudSaveOpenlog() {
        Function0<ITapOpenlog> supplier = LoggerHelperInitializer.INSTANCE;
        ITapOpenlog openlog = supplier.invoke();
        assertSame(CloudSaveTracker.INSTANCE.getOpenLogService().obtainOpenlog("TapCloudSave", "4.10.7"), openlog);
        // Another version must yield a different openlog, so the match is per version.
        assertNotSame(CloudSaveTracker.INSTANCE.getOpenLogService().obtainOpenlog("TapCloudSave", "4.10.6"), openlog);
    }
}
