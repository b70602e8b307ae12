package expo.modules.photostashuploader.engine

import expo.modules.photostashuploader.NativeLog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundRunTest {
    @Test
    fun theSchedulerRunsTheBackupWorker() {
        val context = RuntimeEnvironment.getApplication()
        NativeLog.init(context)
        BackupScheduler.runNow(context, "test run")
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && "background run (test run)" !in NativeLog.readRecent(100_000)) Thread.sleep(50)
        assertTrue(NativeLog.readRecent(100_000), "background run (test run): backup is off" in NativeLog.readRecent(100_000))
    }
}
