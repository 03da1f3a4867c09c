/*
 * Reads the current process's user and kernel CPU tick counts from its /proc stat line, and builds
 * a processor description string. Both tick getters share one private parser that rereads the file
 * on every call.
 */
package com.obdevex.classes;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ProcessTicksObserver
{
    public long GetUserTicks()
    {
        // Index 13 is the 0-based position of the user-mode time field in /proc/<pid>/stat,
        // counted in clock ticks.
        long userTime = GetTicks(13); //read user ticks
        Log.v("PlatformSDK", "User ticks: " + userTime);

        return userTime;
    }
    public long GetKernelTicks()
    {
        // Index 14 is the kernel-mode time field, right after user time.
        long kernelTime = GetTicks(14); //read kernel ticks
        Log.v("PlatformSDK", "Kernel ticks: " + kernelTime);

        return kernelTime;
    }
    public String GetProcessorName()
    {
        try {
            // Stays empty below Android 12 (API 31), so older devices get "".
            String processorModel = "";

            //get processor name for android12+
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                String androidOS = Build.HARDWARE;
                String processorCodeName = Build.SOC_MODEL;
                // For example, hardware "abc" and SoC model "x1" give "abc&x1".
                processorModel =  androidOS + "&" + processorCodeName;
            }
            return processorModel;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }


    private long GetTicks(int index)
    {
        // Stays 0 when the file can't be read, so callers see zero ticks on failure.
        long processTicks = 0;

        //get current process pid
        int pid = android.os.Process.myPid();
        final String statFileName = "/proc/" + pid + "/" + "stat";

        try (BufferedReader br = new BufferedReader(new FileReader(statFileName));)
        {
            // Only the first line is parsed, split on runs of whitespace. A null line or a
            // non-numeric field throws an exception that the IOException handler does not catch.
            String[] parseBuffer = br.readLine().split("\\s+");

            //get ticks according to index
            processTicks = Long.parseLong(parseBuffer[index]);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return processTicks;
    }



}
