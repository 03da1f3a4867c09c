/*
 * Checks ProcessTicksObserver against the kernel's accounting. With Robolectric's process id set
 * to the real JVM's, the reported user and kernel ticks must lie between /proc/<pid>/stat readings
 * taken before and after. On SDK 35 the processor name must be Build.HARDWARE and Build.SOC_MODEL
 * joined by an ampersand.
 */
package com.obdevex.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcessTicksObserverTest {

    /**
     * Splits the single stat line on whitespace; indices 13 and 14 are the utime and stime fields,
     * counted in clock ticks.
     */
    private static long statField(int pid, int index) throws Exception {
        String line = Files.readAllLines(Paths.get("/proc/" + pid + "/stat")).get(0);
        return Long.parseLong(line.split("\\s+")[index]);
    }

    @Test
    public void ticksAreThisProcessesUserAndKernelTimeFromProcStat() throws Exception {
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        ProcessTicksObserver observer = new ProcessTicksObserver();

        long userBefore = statField(pid, 13);
        long kernelBefore = statField(pid, 14);
        long user = observer.GetUserTicks();
        long kernel = observer.GetKernelTicks();

        assertTrue("a JVM that ran Robolectric has used user time", user > 0);
        assertTrue(userBefore <= user && user <= statField(pid, 13));
        assertTrue(kernelBefore <= kernel && kernel <= statField(pid, 14));
    }

    @Test
    public void processorNameIsHardwareAndSocModelOnSdk35() {
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals(Build.HARDWARE + "&" + Build.SOC_MODEL, new ProcessTicksObserver().GetProcessorName());
    }
}
