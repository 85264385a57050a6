/*
 * Reports the current network from ConnectivityManager's NetworkInfo: connected or not, Wi-Fi or
 * mobile, an APN-style name, the radio generation, a connection-type code and the proxy host.
 * Results can come from an optional process-wide NetworkSnapshot. While one is set, the getters
 * return its fields and do not query the system. setSnapshot writes it under the class lock, and
 * the readers check it, lock and check again. The skipDelay paths never block on the system. They
 * return the snapshot's NetworkInfo or null, and may start a background query.
 */
package com.uc.videomaker.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

public class NetworkUtils {

	/**
	 * Null means there is no cache and each getter queries the system.
	 */
	private static NetworkSnapshot snapshot;

	/**
	 * Passing null makes all snapshot-aware getters go live again.
	 */
	public static void setSnapshot(NetworkSnapshot networkSnapshot) {
		synchronized (NetworkUtils.class) {
			NetworkUtils.snapshot = networkSnapshot;
		}
	}

	/**
	 * The snapshot is built only when none exists. Because it is still null while the fields are
	 * gathered, each getter called here does a live query.
	 */
	public static void refresh(final Context context) {
		BackgroundTask.create(new Runnable() {
			@Override
			public void run() {
				if (snapshot == null) {
					NetworkSnapshot sp = new NetworkSnapshot();
					sp.networkInfo = queryActiveNetworkInfo(context);
					sp.connected = isConnected(context);
					sp.type = getConnectionType(context);
					sp.mobile = isMobile(context);
					sp.wifi = isWifi(context);
					sp.apnName = getNetworkName(context);
					setSnapshot(sp);
				}
			}
		}).execute();
	}

	/**
	 * Codes returned by getNetworkType.
	 */
	public final static int NETWORK_NONE = 0;
	public final static int NETWORK_2G = 1;
	public final static int NETWORK_3G = 2;
	public final static int NETWORK_WIFI = 3;

	/**
	 * 获取网络连接类型，NONE、2G、3G、WIFI四种类型。
	 */
	public static int getNetworkType(Context context) {
		// Order matters. On LTE, isWifi is false, the generation is "4G", is2GNetwork is false and
		// is3GOrAbove is true, which gives NETWORK_3G. With no network the generation is "-1", so
		// the result stays NETWORK_NONE.
		int netType = NETWORK_NONE;
		if (isWifi(context)) {
			netType = NETWORK_WIFI;
		} else if (is2GNetwork(context)) {
			netType = NETWORK_2G;
		} else if (is3GOrAbove(context)) {
			netType = NETWORK_3G;
		}
		return netType;
	}

	public static boolean isWifi(Context context) {
		return isWifiCheck(context, false);
	}

	private static boolean isWifiCheck(Context context, boolean skipDelay) {
		if (snapshot != null) {
			synchronized (NetworkUtils.class) {
				if (snapshot != null) {
					return snapshot.wifi;
				}
			}
		}
		// With skipDelay and no cache the name is "nocache", so the result is false.
		return "wifi".equals(queryNetworkName(context, skipDelay));
	}

	public static boolean isMobile(Context context) {
		if (snapshot != null) {
			synchronized (NetworkUtils.class) {
				if (snapshot != null) {
					return snapshot.mobile;
				}
			}
		}
		// Any name other than these three counts as mobile. For example, "cmnet" gives true.
		String apnName = getNetworkName(context);
		if ("wifi".equals(apnName)
				|| "unknown".equals(apnName)
				|| "no_network".equals(apnName)) {
			return false;
		}
		return true;
	}

	public static boolean is2GNetwork(Context context) {
		String gen = getNetworkGeneration(context);
		// GPRS maps to "2.5G" and EDGE to "2.75G", so both count as 2G here.
		return "2G".equals(gen) ? true : "2.5G".equals(gen) ? true
				: "2.75G".equals(gen) ? true : false;
	}

	public static boolean is3GOrAbove(Context context) {
		String gen = getNetworkGeneration(context);
		// This negates a fixed set, so "3G", "4G" and also "WIFI" give true. getNetworkType tests
		// Wi-Fi first.
		return !("-1".equals(gen) ? true : "0".equals(gen) ? true : "2G"
				.equals(gen) ? true : "2.5G".equals(gen) ? true : "2.75G"
				.equals(gen) ? true : false);
	}

	public static int getConnectionType(Context context) {
		if (snapshot != null) {
			synchronized (NetworkUtils.class) {
				if (snapshot != null) {
					return snapshot.type;
				}
			}
		}
		// Result codes: 99 when the name is "-1", "0" or "no_network", 2 for Wi-Fi, 0 for a connection with a
		// proxy host, and 1 otherwise.
		int type = 0;
		String name = getNetworkName(context);
		if (("-1".equals(name) || "no_network".equals(name) ? true // 无网络 -1
				: "0".equals(name) ? true // 未知网络 0
						: false)) {
			type = 99;
		} else if ("wifi".equalsIgnoreCase(name)) {
			type = 2; // 2,wifi
		} else {
			// Any non-null proxy host counts, including an empty string.
			type = (hasProxy(context) ? 0 // 0,代理Wap
					: 1); // 1,直接上网或者其他上网方式
		}
		return type;
	}

	/**
	 * 判断网络连接上否
	 */
	public static boolean isConnected(Context context) {
		if (snapshot != null) {
			synchronized (NetworkUtils.class) {
				if (snapshot != null) {
					return snapshot.connected;
				}
			}
		}
		// A null NetworkInfo means there is no usable network and gives false.
		NetworkInfo ni = getNetworkInfo(context);
		return ni == null ? false : ni.isConnected();
	}

	private static String queryNetworkName(Context context, boolean skipDelay) {
		if (snapshot != null) {
			synchronized (NetworkUtils.class) {
				if (snapshot != null) {
					return snapshot.apnName;
				}
			}
		}
		NetworkInfo active = skipDelay ? getNetworkInfoCached(context)
				: getNetworkInfo(context);
		// "nocache" keeps a pending lookup apart from a real "no_network".
		if (skipDelay && active == null) {
			return "nocache";
		}
		if (active == null) {
			return "no_network";
		}
		String name = "unknown";
		int type = active.getType();
		// Wi-Fi returns before the extra info is read.
		if (active.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String extra = active.getExtraInfo();
		if (extra != null) {
			// Lowercased so the keyword checks below match whatever its case. Without extra info
			// the name stays "unknown".
			name = extra.toLowerCase();
		}
		if (type == ConnectivityManager.TYPE_MOBILE) {
			// The first keyword found, in this order, replaces the whole string. For example,
			// "CMNET.gprs" becomes "cmnet". Unmatched strings are kept lowercased.
			if (name.contains("cmwap")) {
				name = "cmwap";
			} else if (name.contains("cmnet")) {
				name = "cmnet";
			} else if (name.contains("uniwap")) {
				name = "uniwap";
			} else if (name.contains("uninet")) {
				name = "uninet";
			} else if (name.contains("3gwap")) {
				name = "3gwap";
			} else if (name.contains("3gnet")) {
				name = "3gnet";
			} else if (name.contains("ctwap")) {
				name = "ctwap";
			} else if (name.contains("ctnet")) {
				name = "ctnet";
			}
		} else {
			// Connected types that are neither mobile nor Wi-Fi are also reported as "wifi".
			return "wifi";
		}
		return name;
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		return queryNetworkInfo(context, false);
	}

	/**
	 * Keeps at most one skipDelay background query running at a time.
	 */
	private static boolean fetching;

	private static NetworkInfo getNetworkInfoCached(final Context context) {
		return queryNetworkInfo(context, true);
	}

	private static NetworkInfo queryNetworkInfo(final Context context,
			boolean skipDelay) {
		// This path never queries on the caller's thread. It returns the snapshot's info, or null
		// right away.
		if (skipDelay) {
			if (snapshot != null) {
				synchronized (NetworkUtils.class) {
					if (snapshot != null) {
						return snapshot.networkInfo;
					}
				}
			}
			if (!fetching) {
				fetching = true;
				BackgroundTask.create(new Runnable() {
					@Override
					public void run() {
						queryNetworkInfo(context, false);
						fetching = false;
					}
				}).execute();
			}
			// Callers see null until a snapshot is set, even while the background query runs.
			return null;
		}
		return queryActiveNetworkInfo(context);
	}

	public static String getNetworkTypeName(Context context) {
		// Uses the non-blocking path, so "Disconnect" is also returned when no snapshot exists
		// yet.
		NetworkInfo nwInfo = getNetworkInfoCached(context);
		if (nwInfo == null) {
			return "Disconnect";
		}
		switch (nwInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE: // 0
		case ConnectivityManager.TYPE_MOBILE_DUN: // 4
		case ConnectivityManager.TYPE_MOBILE_HIPRI: // 5
		case ConnectivityManager.TYPE_MOBILE_MMS: // 2
		case ConnectivityManager.TYPE_MOBILE_SUPL: // 3
			return getSubtypeName(nwInfo);
		case ConnectivityManager.TYPE_WIFI:
			return "WIFI";
		case ConnectivityManager.TYPE_DUMMY:
			return "DUMMY";
		case ConnectivityManager.TYPE_ETHERNET:
			return "ETHERNET";
		case ConnectivityManager.TYPE_WIMAX:
			return "WIMAX";
		case ConnectivityManager.TYPE_BLUETOOTH:
			return "BLUETOOTH";
		default:
			return "OTHER";
		}
	}

	/**
	 * 提取子网信息的名称
	 */
	private static String getSubtypeName(NetworkInfo nwInfo) {
		// Subtypes not listed stay "UNKNOWN".
		String typeName = "UNKNOWN";
		int subtype = nwInfo.getSubtype();
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			typeName = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			typeName = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			typeName = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			typeName = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			typeName = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			typeName = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			typeName = "HSPAP";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			typeName = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			typeName = "EVDO0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			typeName = "EVDOA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			typeName = "EVDOB";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			typeName = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			typeName = "IDEN";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			typeName = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			typeName = "EHRPD";
			break;
		default:
			break;
		}
		return typeName;
	}

	public static NetworkInfo queryActiveNetworkInfo(Context context) {
		NetworkInfo info = null;
		ConnectivityManager cm;
		try {
			// Any failure getting the service or the active info gives null.
			cm = (ConnectivityManager) context
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return info;
			}
			info = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return info;
		}
		try {
			// A connected active network wins. Otherwise the first connected entry from the full
			// list is returned. If there is none, the original active info is returned, even if it
			// is disconnected or null.
			if (info != null && info.isConnected()) {
				return info;
			}
			// fall back to any other connected network
			final NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i] != null && infos[i].isConnected()) {
						return infos[i];
					}
				}
			}
		} catch (Exception e) {
		}
		return info;
	}

	public static String getProxyHost(Context context) {
		String host;
		// On API 11 and later the JVM property is read. On older versions a Wi-Fi host containing
		// "10.0.0" is replaced with an empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			host = System.getProperty("http.proxyHost");
		} else {
			if (context == null) {
				return null;
			}
			host = Proxy.getHost(context);
			host = (isWifi(context) && (host != null) && host.indexOf("10.0.0") != -1) ? ""
					: host;
		}
		return host;
	}

	public static boolean hasProxy(Context context) {
		if (context == null) {
			return false;
		}
		// Exceptions from the lookup count as no proxy.
		boolean hasProxy = false;
		try {
			String proxy = getProxyHost(context);
			if (proxy != null) {
				hasProxy = true;
			}
		} catch (Exception e) {
		}
		return hasProxy;
	}

	public static String getNetworkName(Context context) {
		return queryNetworkName(context, false);
	}

	public static String getNetworkGeneration(Context context) {
		return queryNetworkGeneration(context, false);
	}

	/**
	 * 提取网络信息的生成类型
	 */
	private static String queryNetworkGeneration(Context context,
			boolean skipDelay) {
		// Codes: "-2" for a skipDelay miss, "-1" for no info, "WIFI", a generation from the
		// subtype, or "0" for an unlisted subtype.
		NetworkInfo nwInfo = skipDelay ? getNetworkInfoCached(context)
				: getNetworkInfo(context);
		if (skipDelay && nwInfo == null) {
			return "-2";
		}
		if (nwInfo == null) {
			return "-1";
		}
		if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}

		int subType = nwInfo.getSubtype();
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "2.5G";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "2.75G";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "2.75G";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return "4G";
		case 19: // LTE_CA
			return "4G";
		default:
			return "0";
		}
	}

	/**
	 * A plain holder filled completely before setSnapshot publishes it. Readers take each field as
	 * it stands.
	 */
	public static class NetworkSnapshot {
		public NetworkInfo networkInfo;
		public boolean connected;
		public boolean wifi;
		public boolean mobile;
		public String apnName;
		public int type;
	}

}
