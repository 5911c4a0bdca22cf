/*
 * Gathers device facts for a launcher-style app (memory totals, screen size, network addresses,
 * MAC-based identifiers and system properties) and frees memory by stopping services and killing
 * processes whose packages are not whitelisted. measureScreen seeds the screen size from display
 * metrics and attaches a full-size MeasureRect. That view's first measure pass overwrites width
 * and height under mScreenInfoLocker, sets isReady and runs queued callbacks on the main thread.
 * The identifier helpers MD5-hash the MAC string, read from the eth0 sysfs file or from the
 * interface of the first non-loopback address, together with the brand or serial number.
 * doMemoryClean first stops services, then kills low-importance processes, then kills the
 * force-kill list by pid found through busybox ps.
 */
package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class SystemInfo {

	public static final String TAG = "SystemInfo";
	
	// 白名单
	private static String[] whiteListArray = {"com.ktcp.tvvideo",
						  "com.qcode.rn.launcher",
						  "qc.rn.core",
						  "cn.seldanix.bootupguide",
						  "com.softwinner.update",
						  "com.android.settings",
						  "iflytek.testTech.propertytool"};

	// 强杀进程列表
	private static String[] forceKillListArray = {"libtpnsWatchdog"};
	
	/**
	 * Screen info
	 */
	public static class ScreenInfo {
		/**
		 * Starts as the display-metrics width from measureScreen, then is replaced by the measured
		 * width of the full-window view.
		 */
		public int ScreenWidth = 0;	// 屏幕宽度(像素)
		public int ScreenHeight = 0;	// 屏幕高度(像素)
		public float DpiScale = 0;	// dpi 密度
		public float SpScale = 0;	// sp 密度
		/**
		 * Set only in MeasureRect.onMeasure, never by measureScreen, so it stays false until the
		 * first measure pass.
		 */
		public boolean isReady = false; // 是否已测量到屏幕尺寸
	}
	
	/**
	 * Shared by measureScreen, getScreenInfo and MeasureRect.onMeasure; getScreenInfo hands out
	 * this same instance, so holders see later updates in place.
	 */
	private static ScreenInfo mScreenInfo = new ScreenInfo();
	/**
	 * Held while onMeasure writes width, height and the ready flag, and while getScreenInfo
	 * returns the reference; measureScreen writes its initial values without it.
	 */
	private static ReentrantLock mScreenInfoLocker = new ReentrantLock();
	/**
	 * Null until measureScreen runs; until then setScreenInfoReadyCallback only logs and drops the
	 * callback.
	 */
	private static MeasureRect mMeasureRect = null;
	
	/**
	 * Returns total RAM in bytes: MemoryInfo.totalMem on API 16 and later, otherwise the MemTotal
	 * line of /proc/meminfo.
	 */
	@SuppressLint("NewApi")
	public static long getTotalMemory(Context ctx) { 
        long total_memory = 0;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        if (Build.VERSION.SDK_INT < 16) {
        	// API 16才开始支持
        	try {
            	// proc/meminfo读出的内核信息进行解释 
            	RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            	try {
	    	        String load = null;
	    	        while ((load = reader.readLine()) != null) {
	    	        	// 计算总的RAM
	    	        	if (load.toLowerCase().indexOf("memtotal") >= 0) {
	    	        		Pattern pattern = Pattern.compile("\\s[0-9]+\\s");
	    	        		Matcher matcher = pattern.matcher(load);
	    	        		matcher.find();
	    	        		String mem_total_str = matcher.group();
	    	        		// The regex needs a run of digits with whitespace on both sides, as in
	    	        		// "MemTotal:  2048000 kB"; the kB figure times 1024 gives bytes, e.g.
	    	        		// 2048000 kB becomes 2097152000, computed in long.
	    	        		total_memory = Long.parseLong(mem_total_str.trim()) * 1024;	// 单位是Byte
	    	        		break;
	    	        	}
	    	        }
            	} finally {
	    	        reader.close();
            	}
			} catch (IOException e) {
				Log.e(TAG, "getTotalMemory(): read /proc/meminfo error");
				// Fallback when the file cannot be read: 800 * 1024 * 1024 = 838860800 bytes,
				// small enough to compute in int before widening to long.
				total_memory = 800 * 1024 * 1024;	// 假设有800M内存
			}
        } else {
        	total_memory = mi.totalMem;
        }

		Log.d(TAG, "Memory total is " + total_memory + " Bytes");
        
        return total_memory;	// 单位是B
	 }  

	/**
	 * Unlike getTotalMemory, this returns megabytes, using integer division by 1048576; e.g.
	 * 1572864000 bytes gives 1500, and any remainder is dropped.
	 */
	public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem / (1024*1024);
	}
	
	/**
	 * 量屏幕尺寸
	 * @param ctx Context
	 * @param window_same_size_layer 与窗口同尺寸的FrameLayout
	 */
	public static void measureScreen(Context ctx, FrameLayout window_same_size_layer) {
		// Seeds the shared info so callers have values before layout; MeasureRect later replaces
		// width and height with its measured size.
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		mScreenInfo.ScreenWidth = dm.widthPixels;
		mScreenInfo.ScreenHeight = dm.heightPixels;
		mScreenInfo.DpiScale = dm.density;
		mScreenInfo.SpScale = dm.scaledDensity;
		// Each call makes a new MeasureRect, and later callbacks go to it; callbacks queued on an
		// earlier instance stay with that instance.
		mMeasureRect = new MeasureRect(ctx);
		// MATCH_PARENT both ways makes the view measure to the full size of the given layer, which
		// should therefore match the window.
		window_same_size_layer.addView(mMeasureRect, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * The lock covers only the return of the reference; fields read afterwards are not read under
	 * it.
	 */
	public static ScreenInfo getScreenInfo() {
		mScreenInfoLocker.lock();
		try {
			return mScreenInfo;
		} finally {
			mScreenInfoLocker.unlock();
		}
	}
	
	/**
	 * A callback added before the first measure runs on the main thread once it completes; one
	 * added afterwards runs at once on the calling thread.
	 */
	public static void setScreenInfoReadyCallback(Runnable measure_ready_callback) {
		if (mMeasureRect == null) {
			Log.i(TAG, "setScreenInfoReadyCallback(): measureRect is not set");
			return ;
		}
		mMeasureRect.addCallback(measure_ready_callback);
	}

	/**
	 * Empty full-size view whose measure passes feed the shared screen size and release waiting
	 * callbacks.
	 */
	private static class MeasureRect extends FrameLayout {
	    private List<Runnable> mMeasuredCallbacks = new ArrayList<Runnable>(); 
	    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	    /**
	     * Decides in addCallback whether a callback is queued or run directly.
	     */
	    private boolean mMeasureDone = false;
	    
		public MeasureRect(Context ctx) {
			super(ctx);
		}

		@Override
		public void onMeasure(int w, int h) {
			super.onMeasure(w, h);
			super.measureChildren(w, h);
			int measure_width = this.getMeasuredWidth();
			int measure_height = this.getMeasuredHeight();
			Log.i(TAG, "MeasureRect onMeasure(): w=" + measure_width + " h=" + measure_height);
			// The first measure triggers readiness, even when it matches the display metrics;
			// after it, only a size that differs from the stored one updates it again.
			if (!mMeasureDone || measure_width != mScreenInfo.ScreenWidth 
				|| measure_height != mScreenInfo.ScreenHeight) {
				mScreenInfoLocker.lock();
				try {
					mScreenInfo.ScreenWidth = measure_width;
					mScreenInfo.ScreenHeight = measure_height;
					mScreenInfo.isReady = true;
				} finally {
					mScreenInfoLocker.unlock();
				}
				// 回调
		        mMeasureDone = true;
		        // Callbacks run later on the main looper rather than inside onMeasure. The list is
		        // cleared so each runs once, and a later resize posts over an empty list.
		        mMainThreadHandler.post(new Runnable() {
			        		@Override
			        		public void run() {
						        for(int i=0; i<mMeasuredCallbacks.size(); i++) {
							        mMeasuredCallbacks.get(i).run();
						        }
						        mMeasuredCallbacks.clear();
			        		}
				        	});
			}
		}
		
	    public void addCallback(Runnable callback) {
	        if (!mMeasureDone) {
	        	mMeasuredCallbacks.add(callback);
	        } else {
	        	callback.run();
	        }
	      }
	}
	
	/**
	 * MD5 of Build.BRAND followed by the MAC string; if getMacAddress returns null, concatenation
	 * inserts the text null.
	 */
	public static String getUUID(Context context) {
		String brandString = Build.BRAND;
		String macString = getMacAddress(context);
		return MD5Util.encodeByMD5(brandString + macString);
	}
	
	/**
	 * Hashes a fixed prefix, the MAC string and ro.serialno, so the result stays the same as long
	 * as those inputs do; getDeviceUUID returns this value.
	 */
	public static String getNewUUID(Context context) {
		String hardCodeString = "SeldanixLauncher";
		String ethMacString = getMacAddress(context);
		String serialNumber = getSerialNumber();
		return MD5Util.encodeByMD5(hardCodeString + ethMacString + serialNumber);
	}
	
	public static String getIPAddress(boolean useIPv4) {
	    String ip_address = "0.0.0.0";
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            if (intf.getName() != null) {
		            // 我们只考虑wlan和eth,其他的不考虑
	            	String net_name = intf.getName().toLowerCase();
	            	// indexOf(...) != 0 rejects names where the prefix is absent or not at the
	            	// start, e.g. eth0 passes but veth0 does not.
	            	if (net_name.indexOf("wlan") != 0
	            		&& net_name.indexOf("eth") != 0) {
	            		continue;
	            	}
	            }
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress().toUpperCase();
	                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	                    if (useIPv4) {
	                        if (isIPv4) {
	                        	ip_address = sAddr; 
	                        	break;
	                        }
	                    } else {
	                        if (!isIPv4) {
	                            // IPv6 text may carry a zone suffix after %, e.g. FE80::1%WLAN0
	                            // becomes FE80::1 (already upper-cased above).
	                            int delim = sAddr.indexOf('%');
	                            if (delim < 0) {
	                            	ip_address = sAddr;
	                            } else {
	                            	ip_address = sAddr.substring(0, delim);
	                            }
	                            break;
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { } 
	    Log.d(TAG, "getIPAddress(): ip address=" + ip_address);
	    return ip_address;
	}
	
	/**
	 * Joins seven Build fields with hyphens; a hyphen inside any field makes the result impossible
	 * to split back reliably.
	 */
	public static String getSystemDeviceName() {
		return (android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL
				+ "-" + android.os.Build.BRAND + "-" + android.os.Build.PRODUCT
				+ "-" + android.os.Build.DEVICE 
				+ "-" + android.os.Build.USER
				+ "-" + android.os.Build.DISPLAY);
	}
	
	/**
	 * Builds a JSON object by string concatenation with keys vendor, mac and uuid, inserting
	 * values as they are; the MAC is read twice, once here and once inside getUUID.
	 */
	public static String getVendorAndUUID(Context ctx) {
		return "{\"vendor\":\"" + Build.BRAND
				+ "\",\"mac\":\""+ getMacAddress(ctx) 
				+ "\",\"uuid\":\"" + getUUID(ctx) + "\"}";
	}
	
	public static String getDeviceUUID(Context ctx) {
		return getNewUUID(ctx);
	}

	/**
	 * Calls the hidden SystemProperties.get(String) by reflection; invoke ignores the receiver for
	 * a static method. Returns the empty string if reflection fails.
	 */
	public static String getSerialNumber() {
		String serial = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) (get
					.invoke(c, "ro.serialno"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "getSerialNumber(): err= " + e);
		}
		return serial;
	}

	/**
	 * Same reflective lookup for any key; because of the return in finally, any failure yields the
	 * empty string, and no exception leaves this method.
	 */
	public static String getSystemProperty(String property_str) {
		String retStr = "";
		
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			retStr = (String) (get.invoke(c, property_str));
		} catch (Exception e) {
			Log.d(TAG, "getSystemProperty(): err= " + e.getMessage());
		} finally {
			return retStr;
		}
	}
	
	/**
	 * The result is the JVM default locale's language code, not taken from the Configuration read
	 * here.
	 */
	public static String getLocatelanguage(Context ctx) {
		Configuration config = ctx.getResources().getConfiguration(); // 获取设置对象
		Locale locale = config.locale; // 取得当前的语言区域
		String lang = Locale.getDefault().getLanguage();
		Log.i(TAG, "my phone language is  " + lang);
		return lang;
	}
	
	/** 获得手机当前内存信息 */
	static float mAvailMemSaved = 0;
	/**
	 * Reports in kilobytes. Inc is the change in free memory since the previous call, kept in
	 * mAvailMemSaved, which starts at 0, so the first Inc equals Free. E.g. Free 500000 then
	 * 480000 gives Inc -20000.
	 */
	public static String getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		float free = mi.availMem/1024.0F;
		float inc = free - mAvailMemSaved;
		mAvailMemSaved = free;
		float total = SystemInfo.getTotalMemory(context)/1024.0F;
		return "MemInfo(KB): Total:" + total + "   Free:" + free + "   Inc:" + inc;
	}
	
	/**
	 * Runs ps and keeps the header line, which contains RSS, plus lines containing this app's
	 * package name; returns an empty string if ps cannot be started.
	 */
	public static String getMemoryUsage(Context context) {

		String result = new String();
		String readStr;
		try {
			Process process = Runtime.getRuntime().exec("ps");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			try {
				while ((readStr = reader.readLine()) != null) {
					if (readStr.contains("RSS") || readStr.contains(context.getPackageName())) {
						result += readStr + "\n";
					}
				}
			} finally {
				reader.close();
				// Destroying the process after the reader closes releases it even if output
				// reading stopped early.
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Strips colons and trims the newline, e.g. 00:11:22:33:44:55 gives 001122334455; a missing
	 * file or other failure yields the empty string.
	 */
	public static String getMacAddressFromLocalFile() {
        String Mac = "";
        try {
            String path = "sys/class/net/eth0/address";
            FileInputStream fis_name = new FileInputStream(path);
            // A single read into this buffer is enough for the short one-line address file.
            byte[] buffer_name = new byte[8192];
            int byteCount_name = fis_name.read(buffer_name);
            if (byteCount_name > 0) {
                Mac = new String(buffer_name, 0, byteCount_name, "utf-8");
                if (Mac.contains(":")) {
        			Mac = Mac.replaceAll(":", "");
        		}
            }

            if(Mac.length()==0 || Mac==null){
               return "";
            }
        } catch (Exception io) {
            Log.e(TAG, io.toString());
        }
        return Mac.trim();
    }
	
	/**
	 * Prefers the sysfs value; otherwise it finds the interface owning getLocalIpAddress's address
	 * and hex-encodes its hardware address without separators, matching the sysfs form. If that
	 * lookup throws, the file result is returned unchanged.
	 */
	public static String getMacAddress(Context context) {
		String mac_s = getMacAddressFromLocalFile(); 
        // 上面一步是尝试读取/sys/class/net系统文件
		// 读取不到时使用调用底层api的方式获取
        if (mac_s == null || mac_s == "") {
			byte[] mac;
			try {
				NetworkInterface ne = NetworkInterface
						.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
				mac = ne.getHardwareAddress();
				mac_s = byte2hex(mac);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return mac_s;
	}
	
	/**
	 * Emits two lowercase hex digits per byte, zero-padded; masking with 0xFF turns a negative
	 * byte such as -1 into 255, giving ff rather than ffffffff.
	 */
	public static String byte2hex(byte[] b) {
		StringBuffer hs = new StringBuffer(b.length);
		String stmp = "";
		int len = b.length;
		for (int n = 0; n < len; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs.append("0").append(stmp);
			else {
				hs = hs.append(stmp);
			}
		}
		return String.valueOf(hs);
	}
	
	/**
	 * Returns the first non-loopback address of any interface in enumeration order, IPv4 or IPv6,
	 * or null if there is none or enumeration fails.
	 */
	public static String getLocalIpAddress() {
		try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "WifiPreference IpAddress" + ex.toString());
        }
        return null;
    }
	
	/**
	 * Order matters: services outside the whitelist are stopped first (at most 100 listed), then
	 * packages in low-importance processes, then the force-kill list by pid.
	 */
	public static void doMemoryClean(Context context){
		Log.d(TAG, "doMemoryClean");
		ActivityManager activityManger = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningServiceInfo> serviceList = activityManger.getRunningServices(100);

		for(int i=0; i<serviceList.size(); i++){
			killAppService(context, serviceList.get(i).service);
		}

		List<ActivityManager.RunningAppProcessInfo> list = activityManger.getRunningAppProcesses();

		if(list!=null){
			for(int i=0;i<list.size();i++){
				ActivityManager.RunningAppProcessInfo apinfo=list.get(i);
	
				String[] pkgList=apinfo.pkgList;

				// Larger importance values mean less important processes, so only processes ranked
				// below IMPORTANCE_SERVICE are touched.
				if(apinfo.importance>ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE){
					for(int j=0;j<pkgList.length;j++){
						String packageName = pkgList[j];
						// Every package sharing the process is passed with the same pid, so a
						// fallback kill can target that pid more than once.
						killAppProcess(activityManger, packageName, apinfo.pid);
					}
				}				
			}
		}
		
		// 单独处理强杀列表
		forceKillSpecifiedAppProcess();
	}
	
	/**
	 * The whole loop sits in one try, so an exception on one entry skips the remaining entries.
	 */
	private static void forceKillSpecifiedAppProcess() {
    	try {
        	for(int i = 0; i < forceKillListArray.length; i++) {
        		int pid = getPidByPackageName(forceKillListArray[i]);
        		Log.d(TAG, "force kill process: " + forceKillListArray[i] + " pid: " + pid);
    			if(pid > 0) {
    				// SIGUSR1 is sent before SIGKILL; busybox kill is also run in case killProcess has
    				// no effect on a process owned by another user.
    				android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_USR1);
    				android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
    				android.os.Process.killProcess(pid);

        			String cmd = "busybox kill -9 " + pid;
        			Runtime runtime = Runtime.getRuntime();
        			Process proc = runtime.exec(cmd);
        			// waitFor blocks until busybox exits; its error output is read and logged only
        			// afterwards.
        			if(proc.waitFor() != 0) {
        				Log.d(TAG, "forceKillSpecifiedAppProcess exit value = " + proc.exitValue());
        			}

        			// 读出Error buffer
        			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        			String line = null;
        			while ((line = in.readLine()) != null) {
        				Log.d(TAG, "forceKillSpecifiedAppProcess Error: " + line);
        			}
        			in.close();
        			proc.destroy();
    			}	
        	}
		} catch (Exception e) {
			Log.e(TAG, "forceKillSpecifiedAppProcess Exception: " + e.getMessage());
		}
	}
	
	/**
	 * A case-insensitive whitelist match on the service's package skips it; a SecurityException
	 * from stopService is logged and swallowed.
	 */
	private static void killAppService(Context context, ComponentName input_service) {
        String packageName = input_service.getPackageName();
        for(int m = 0; m < whiteListArray.length; m++){
            if (packageName.equalsIgnoreCase(whiteListArray[m])) {
                return;
            }
        }
        try {
            Log.d(TAG, "kill app service packageName: " + packageName);
            context.stopService(new Intent().setComponent(input_service));
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException: " + e.getMessage() + " packageName: " + packageName);
        }
	}
	
	/**
	 * Takes the first output line that contains the name but not busybox ps, collapses whitespace
	 * runs into |, and parses the first field as the pid, e.g. "  1234 root ..." gives 1234. If no
	 * line matches, parsing the empty string throws, the error is logged and -1 is returned.
	 */
	private static int getPidByPackageName(String packageName) throws IOException {
		int PID = -1;
		Runtime runtime = Runtime.getRuntime();
		Process proc = runtime.exec("busybox ps | grep " + packageName);
		try {
			if(proc.waitFor() != 0)
				Log.d(TAG, "exit value = " + proc.exitValue());
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			StringBuffer stringBuffer = new StringBuffer();
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.contains(packageName) && !line.contains("busybox ps")) {
					stringBuffer.append(line);
					break;
				}
			}
			// ps 输出的第一列即为 PID
			String ps_line = stringBuffer.toString().trim();
			Pattern p = Pattern.compile("\\s+");
			Matcher m = p.matcher(ps_line);
			String ps_fields = m.replaceAll("|");
			PID = Integer.parseInt(ps_fields.split("\\|")[0].trim());
		} catch (Exception e) {
			Log.e(TAG, "InterruptedException: " + e.getMessage());
		} finally {
			try {
				proc.destroy();
			} catch (Exception e2) {
				Log.e(TAG, "Process destroy exception: " + e2.getMessage());
			}
		}
		return PID;
	}

	/**
	 * Whitelisted packages are skipped. Others are force-stopped through the hidden
	 * ActivityManager.forceStopPackage via reflection; if lookup or call throws, it falls back to
	 * killBackgroundProcesses, signals and killProcess on the given pid.
	 */
	private static void killAppProcess(ActivityManager activityManger, String packageName, int pid) {
		for (int i = 0; i < whiteListArray.length; i++) {
			if (packageName.equalsIgnoreCase(whiteListArray[i])) {
				return;
			}
		}

    	// 杀掉不在白名单中的进程
        Log.d(TAG, "killAppProcess() packageName: " + packageName);
        try {
			Method forceStopPackage;
			// getDeclaredMethod searches only the runtime class of the manager itself, not its
			// superclasses.
			forceStopPackage = activityManger.getClass().getDeclaredMethod("forceStopPackage", String.class);
			forceStopPackage.setAccessible(true);
			forceStopPackage.invoke(activityManger, packageName);
		} catch (Exception e) {
	        Log.d(TAG, "invoke forceStopPackage failed, do killBackgroundProcesses: "
	        		+ packageName + " pid: " + pid);
	        activityManger.killBackgroundProcesses(packageName);
			android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_USR1);
			android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
			android.os.Process.killProcess(pid);
		} 
	}

}
