/*
 * Reads CPU0 frequency values by running cat on sysfs files and parsing the output as an int, and
 * estimates download speed from TrafficStats byte counts. getNetworkSpeed keeps its previous
 * sample in two static fields, so each call measures the interval since the call before it.
 */
package com.selmetix.chesshall.util;

import android.net.TrafficStats;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * 系统相关的工具类
 *
 */
public class SystemUtils {	
    /**
     * 取CPU的最大频率。
     * @return cpuinfo_max_freq，1表示未取到频率
     */
    public static int getCPUFrequencyMax() {
    	// Returns 1 when the read or parse fails, whereas getCPUFrequencyCurr returns 0 in that
    	// case.
    	int max = 1;
    	try {    		
    		max = readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return max;
    }
    
    public static int getCPUFrequencyCurr() {
    	int curr = 0;
    	try {
    		curr = readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
    	} 
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return curr;
    }
    
    /**
     * 读取/sys 目录下的文件，转换成Integer 
     */
    private static int readSystemFileAsInt(final String pSystemFile) throws Exception {
    	Process process = null;
    	try {
    		process = new ProcessBuilder("/system/bin/cat", pSystemFile).start();
    		final InputStream in = process.getInputStream();
    		final String content = readFully(in);
    		// readFully joins lines without separators, so output "1200000\n" parses as 1200000;
    		// non-numeric text throws, and the exception is wrapped and rethrown.
    		return Integer.parseInt(content);
    	}
    	catch (Exception e) {
            throw new Exception(e);
    	}
    	finally {
    		if (process != null) {
    			process.destroy();
    		}
    	}
    }
    
    /**
     * 取文件流中的内容
     */
    public static final String readFully(final InputStream pInputStream) throws IOException {
    	StringBuilder sb = new StringBuilder();  
    	Scanner sc = new Scanner(pInputStream);  
    	while(sc.hasNextLine()){  
    	    sb.append(sc.nextLine());  
    	}
		sc.close();
		return sb.toString();
    }
    
    /**
     * On the first call these are 0, so elapsed spans the whole epoch time and the first result is
     * not a rate over a real interval.
     */
    private static long lastTimeStamp = 0;
    private static long lastTotalRxBytes = 0;
    /**
     * 取网络下载速度，单位 KB/s
     */
    public static long getNetworkSpeed() {
        long curTotalRxBytes =  (TrafficStats.getUidRxBytes(AppUtils.getContext().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED
                ? 0 : (TrafficStats.getTotalRxBytes() / 1024));
        long curTimeStamp = System.currentTimeMillis();  
        long elapsed = curTimeStamp - lastTimeStamp;
        if (elapsed == 0) {
            return 0;
        }
        // Counts are in KB and elapsed is in ms, so multiplying by 1000 gives KB/s: 512 KB over
        // 2000 ms gives 256. When elapsed is 0, the early return leaves the stored sample
        // unchanged.
        long speed = ((curTotalRxBytes - lastTotalRxBytes) * 1000 / elapsed);  
        lastTimeStamp = curTimeStamp;  
        lastTotalRxBytes = curTotalRxBytes;  
        return speed;
    }
}
