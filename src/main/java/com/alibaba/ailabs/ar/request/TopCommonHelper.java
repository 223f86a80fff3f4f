/*
 * Keeps the credentials, API name, version and endpoint URLs for a remote detection service in one
 * shared instance. init stores the key, secret and environment, then picks the endpoint set for
 * that environment. setTopEntry picks the API name and version for one of six entry codes. Callers
 * read these back through the getters, and checkTopParamValid tells whether a key and secret have
 * been supplied.
 */
package com.alibaba.ailabs.ar.request;

import com.alibaba.ailabs.ar.utils.ArLog;

public class TopCommonHelper {
	private static final String TAG = TopCommonHelper.class.getSimpleName();

	protected static TopCommonHelper mInstance = null;

	/**
	 * Both stay empty until init receives a non-null key and secret together.
	 */
	private String topSecret = "";
	private String topKey = "";
	private String topApiName = "";
	private String topVersion = "";

	/**
	 * The value chosen here is what init switches on when it is given a null env.
	 */
	public String topEnv = "online"; // "online"：测上线环境，"test"：测试环境，"prepare"：预发环境，"daily"：日常环境。
	/**
	 * Because these are final ints set to constants, they count as constant expressions, which
	 * lets setTopEntry use them as case labels.
	 */
	public final int fireeyeScanEntry = 0;
	public final int tmjlScanEntry = 1;
	public final int timoEntry = 2;
	public final int timoMedicineEntry = 3;
	public final int aliJKMedicineEntry = 4;
	public final int aliFireeyeAppEntry = 5;


	/**
	 * Defaults to 0, but topApiName and topVersion remain empty until setTopEntry actually runs.
	 */
	private int topEntry;

	// Online.
	public String KEY_TOP_URL = "https://eco.taobao.com/router/rest";
	/**
	 * Online endpoints are the defaults, so the getters return usable values even before init.
	 */
	public String TARGET_AR_CONFIG_URL = "https://ar-open.example/api/theme/get/config?targetName=";
	public String TARGET_3D_CONFIG_URL = "https://ar-open.example/api/objectTheme/get/config?objectName=";

	public static TopCommonHelper getInstance() {
		if (mInstance == null) {
			synchronized (TopCommonHelper.class) {
				if (mInstance == null) {
					mInstance = new TopCommonHelper();
				}
			}
		}
		return mInstance;
	}


	public boolean checkTopParamValid() {

		// This only catches empty strings, for example when init was called with "" as the key.
		if ("".equals(topKey) || "".equals(topSecret)) {
			return false;
		}

		return true;
	}

	public String getTopKey() {
		return topKey;
	}

	public String getTopSecret() {
		return topSecret;
	}


	public void setTopEntry(int topEntry) {
		// For example, setTopEntry(3) selects the service detect API at version 2.6.
		switch (topEntry) {
			case fireeyeScanEntry:
				topApiName = "alibaba.ai.ar.open.platform.detect";
				topVersion = "2.3";
				break;
			case tmjlScanEntry:
				topApiName = "alibaba.ai.ar.tmjl.app.detect";
				topVersion = "2.4";
				break;
			case timoEntry:
				topApiName = "alibaba.ai.ar.service.detect";
				topVersion = "2.5";
				break;
			case timoMedicineEntry:
				topApiName = "alibaba.ai.ar.service.detect";
				topVersion = "2.6";
				break;
			case aliJKMedicineEntry:
				topApiName = "alibaba.ai.ar.service.detect";
				topVersion = "2.2";
				break;
			case aliFireeyeAppEntry:
				topApiName = "alibaba.ai.ar.open.platform.detect";
				topVersion = "1.1";
				break;
		}

		// This is stored even for an unknown code. setTopEntry(7) leaves the previous name and
		// version in place, yet getTopEntry then returns 7.
		this.topEntry = topEntry;
	}

	/**
	 * 获取识图api入口.
	 */
	public int getTopEntry() {
		return this.topEntry;
	}


	public String getTopVersion() {
		return topVersion;
	}


	public String getApiName() {
		return topApiName;
	}


	public void init(String appKey, String secret, String env) {
		// If either argument is null, both the old key and the old secret are kept.
		if (appKey != null && secret != null) {
			topKey = appKey;
			topSecret = secret;
		}
		if (env != null) {
			topEnv = env;
		}

		// An env string outside the four cases leaves all three URLs as they were, while "test"
		// and "prepare" set identical endpoints.
		switch (topEnv) {
			case "online":
				KEY_TOP_URL = "https://eco.taobao.com/router/rest";
				TARGET_AR_CONFIG_URL = "https://ar-open.example/api/theme/get/config?targetName=";
				TARGET_3D_CONFIG_URL = "https://ar-open.example/api/objectTheme/get/config?objectName=";
				break;
			case "test":
				KEY_TOP_URL = "https://203.0.113.10/top/router/rest";
				TARGET_AR_CONFIG_URL = "https://ar-open.example/api/theme/get/config?targetName=";
				TARGET_3D_CONFIG_URL = "https://ar-open.example/api/objectTheme/get/config?objectName=";
				break;
			case "prepare":
				KEY_TOP_URL = "https://203.0.113.10/top/router/rest";
				TARGET_AR_CONFIG_URL = "https://ar-open.example/api/theme/get/config?targetName=";
				TARGET_3D_CONFIG_URL = "https://ar-open.example/api/objectTheme/get/config?objectName=";
				break;
			case "daily":
				KEY_TOP_URL = "https://gw.api.tbsandbox.com/router/rest";
				TARGET_AR_CONFIG_URL = "http://ar-daily.example/api/theme/get/config?targetName=";
				TARGET_3D_CONFIG_URL = "http://ar-daily.example/api/objectTheme/get/config?objectName=";
				break;
		}
		ArLog.d(TAG, "setTopParam: " + topKey + ", " + topEnv);
		ArLog.d(TAG, "setTopParam: " + KEY_TOP_URL + ", " + TARGET_AR_CONFIG_URL);
	}
}
