/*
 * Resolves typed remote config values for a key. Each getter first finds a raw string through
 * getRawString. That search checks the AB test manager, then the condition processor, then the
 * fetcher under the key's best postfixed name. The value parser then converts the string, and the
 * caller's default is returned when the controller is not ready or the string is empty. init
 * builds and connects the fetcher, parser, key finder, condition processor and JSON reader, and
 * must run before any getter. Parsed JSON objects and arrays are cached per key until cleanCache.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.CustomLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base {@link RemoteConfigController} implement.
 */
public class BaseRemoteConfigController extends RemoteConfigController {

	private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("250E1C010D021B081B0A273009100E082C0B311304080303012D"));

	/**
	 * Written last in both init methods. Because the field is volatile, a thread that reads true
	 * through isReady also sees the collaborator fields that were assigned before it.
	 */
	private volatile boolean mIsInitialized = false;

	private volatile RemoteConfigFetcher mFetcher;
	private volatile RemoteConfigValueParser mValueParser;
	private volatile RemoteConfigKeyFinder mKeyFinder;
	private volatile RemoteConfigConditionProcessor mConditionProcessor;

	private RemoteConfigParams mParams;

	/**
	 * Keyed by key.toString(). Entries are added by getJsonObject and getJsonArray and are removed
	 * only by cleanCache, so a refreshed raw value is not re-parsed until the cache is cleared.
	 */
	private Map<String, ThJSONObject> mJsonObjectCache = new HashMap<>();
	private Map<String, ThJSONArray> mJsonArrayCache = new HashMap<>();

	private volatile ABTestManager mABTestManager;

	private ThJSONObjectReader mJsonReader;

	/**
	 * Initialize the remote config controller.
	 *
	 * @param fetcher        Remote config fetcher
	 * @param valueParser    Remote config value parser
	 * @param params         All constant parameters which remote config controller needs.
	 */
	@Override
	protected void init(RemoteConfigFetcher fetcher, RemoteConfigValueParser valueParser, RemoteConfigParams params) {
		mParams = params;
		mFetcher = fetcher;
		mValueParser = valueParser;

		// mKeyCallback is a field initializer, so it is already set by the time init runs, even
		// though it is declared further down.
		mKeyFinder = new RemoteConfigKeyFinder(mKeyCallback);
		mConditionProcessor = new RemoteConfigConditionProcessor(params);
		mConditionProcessor.setCallback(new RemoteConfigConditionProcessor.RemoteConfigConditionProcessorCallback() {
			@Override
			public boolean doesKeyExist(String key, boolean isLongKey) {
				// A long key counts as present only when its value is nonzero, so a key stored as
				// 0 is treated as missing.
				if (isLongKey) {
					return mFetcher.getLong(key) != 0;
				} else {
					return mFetcher.doesStringKeyExist(key);
				}
			}

			@Override
			public JSONArray getJsonArray(String key) {
				return mFetcher.getJsonArray(key);
			}
		});
		// Must be created before setPlaceHolders runs, because that call also pushes condition
		// placeholders into the reader.
		mJsonReader = new ThJSONObjectReader(mValueParser, params);

		mValueParser.setDefaultString(fetcher.getDefaultString());
		setPlaceHolders();

		// Flipped only after every collaborator and placeholder map is in place, so getters never
		// see a half-built controller.
		mIsInitialized = true;
	}

	/**
	 * Reset placeholders to the value parser from fetcher.
	 */
	public void setPlaceHolders() {
		// Condition placeholders go to both the condition processor and the JSON reader, while
		// plain placeholders go only to the value parser. The base fetcher returns null for a map
		// that is missing or empty. This must run after init has created these objects.
		Map<String, String> conditionPlaceHolders = mFetcher.getConditionPlaceHolders();
		mConditionProcessor.setPlaceHolders(conditionPlaceHolders);
		mValueParser.setPlaceHolders(mFetcher.getPlaceHolders());
		mJsonReader.setPlaceHolders(conditionPlaceHolders);
	}

	/**
	 * Set {@link ABTestEngine} to controller to support AB test.
	 *
	 * @param abTestEngine Instance of ABTestEngine
	 */
	public void enableABTest(ABTestEngine abTestEngine) {
		// Replaces any earlier manager. getRawString consults it only while isABTestEnabled
		// returns true.
		mABTestManager = new ABTestManager(abTestEngine);
	}

	/**
	 * Shares the other controller's collaborator instances but not its AB test manager or JSON
	 * caches. This controller keeps its own caches and has no AB test until enableABTest is
	 * called.
	 */
	public void init(BaseRemoteConfigController remoteConfigController) {
		mFetcher = remoteConfigController.mFetcher;
		mValueParser = remoteConfigController.mValueParser;
		mKeyFinder = remoteConfigController.mKeyFinder;
		mParams = remoteConfigController.mParams;
		mConditionProcessor = remoteConfigController.mConditionProcessor;
		mJsonReader = remoteConfigController.mJsonReader;
		mIsInitialized = true;
	}

	@Override
	public boolean getBooleanWithYesOrNo(RemoteConfigKey key, boolean defaultValue) {
		if (!isReady()) {
			gDebug.w("getBooleanWithYesOrNo. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue: " + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		if (TextUtils.isEmpty(strValue)) {
			return defaultValue;
		} else {
			return mValueParser.getBooleanWithYesOrNo(strValue, defaultValue);
		}
	}

	@Override
	public long getTimePeriod(RemoteConfigKey key, long defaultValue) {
		if (!isReady()) {
			gDebug.w("getTime. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue: " + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		if (TextUtils.isEmpty(strValue)) {
			return defaultValue;
		} else {
			return mValueParser.getTimePeriod(strValue, defaultValue);
		}
	}

	@Override
	public long getDate(RemoteConfigKey key, long defaultValue) {
		if (!isReady()) {
			gDebug.w("getDate. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue: " + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		if (TextUtils.isEmpty(strValue)) {
			return defaultValue;
		} else {
			return mValueParser.getDate(strValue, defaultValue);
		}
	}

	@Override
	public List<Pair<String, Long>> getKeyTimeValuePairList(RemoteConfigKey key, List<Pair<String, Long>> defaultValue) {
		if (!isReady()) {
			gDebug.w("getKeyTimeValuePair. RemoteConfigController is not ready, return default. Key: " + key);
			return defaultValue;
		}

		ThJSONObject jsonObject = getJsonObject(key, null);
		if (jsonObject == null) {
			return defaultValue;
		}

		return mValueParser.getKeyTimeValuePairList(jsonObject, defaultValue);
	}

	@Override
	public Pair<String, Long> getKeyTimeValuePair(RemoteConfigKey key, Pair<String, Long> defaultValue) {
		if (!isReady()) {
			gDebug.w("getKeyTimeValuePair. RemoteConfigController is not ready, return default. Key: " + key);
			return defaultValue;
		}

		ThJSONObject jsonObject = getJsonObject(key, null);
		if (jsonObject == null) {
			return defaultValue;
		}

		return mValueParser.getKeyTimeValuePair(jsonObject, defaultValue);
	}

	@Override
	public List<Pair<String, String>> getKeyTextValuePairList(RemoteConfigKey key, List<Pair<String, String>> defaultValue) {
		if (!isReady()) {
			gDebug.w("getKeyTextValuePairList. RemoteConfigController is not ready, return default. Key: " + key);
			return defaultValue;
		}

		ThJSONObject jsonObject = getJsonObject(key, null);
		if (jsonObject == null) {
			return defaultValue;
		}

		return mValueParser.getKeyTextValuePairList(jsonObject, defaultValue);
	}

	@Override
	public float getPercentage(RemoteConfigKey key, float defaultValue) {
		if (!isReady()) {
			gDebug.w("getPercentage. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue:" + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		if (TextUtils.isEmpty(strValue)) {
			return defaultValue;
		} else {
			return mValueParser.getPercentage(strValue, defaultValue);
		}
	}

	@Override
	public String getString(RemoteConfigKey key, String defaultValue) {
		if (!isReady()) {
			gDebug.w("getString. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue:" + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		if (TextUtils.isEmpty(strValue)) {
			return defaultValue;
		} else {
			return mValueParser.getString(strValue, defaultValue);
		}
	}

	/**
	 * Returns the first hit in priority order: AB test value, then condition key value, then the
	 * fetcher's value under the postfixed key. Returns null when no postfixed key exists.
	 */
	private String getRawString(RemoteConfigKey key) {
		String strValue;

		// Step1: Search from AB test value
		if (null != mABTestManager && mABTestManager.isABTestEnabled()) {
			strValue = mABTestManager.getString(key);
			// Any non-null AB value wins, including an empty string. Callers then treat that empty
			// string as absent and return their default, without falling through to the later
			// steps.
			if (null != strValue) {
				return strValue;
			}
		}

		// Step2: Search from condition custom key
		strValue = null;
		String conditionKey = mConditionProcessor.findConditionKey(key);
		if (!TextUtils.isEmpty(conditionKey)) {
			strValue = mConditionProcessor.getString(conditionKey);
		}

		// Step3: Search from the proper key with postfix
		if (TextUtils.isEmpty(strValue)) {
			// false asks the finder to check string existence (doesStringKeyExist) rather than a
			// nonzero long.
			String keyWithPostfix = mKeyFinder.findProperKeyStr(key, false);
			if (TextUtils.isEmpty(keyWithPostfix)) {
				return null;
			}

			strValue = mFetcher.getString(keyWithPostfix);
		}
		return strValue;
	}

	@Override
	public long getLong(RemoteConfigKey key, long defaultValue) {
		if (!isReady()) {
			gDebug.w("getLong. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue:" + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		// When no string value exists, the key is looked up again as a long. A key that exists
		// only as a nonzero long still returns that number, not the default.
		if (TextUtils.isEmpty(strValue)) {
			String keyWithPostfix = mKeyFinder.findProperKeyStr(key, true);
			if (!TextUtils.isEmpty(keyWithPostfix)) {
				return mFetcher.getLong(keyWithPostfix);
			} else {
				return defaultValue;
			}
		} else {
			return mValueParser.getLong(strValue, defaultValue);
		}
	}

	@Override
	public double getDouble(RemoteConfigKey key, double defaultValue) {
		if (!isReady()) {
			gDebug.w("getLong. RemoteConfigController is not ready, return default. Key: " + key + ", defaultValue:" + defaultValue);
			return defaultValue;
		}

		String strValue = getRawString(key);
		if (TextUtils.isEmpty(strValue)) {
			// Same long-key existence test as getLong, so a double key whose long value is 0
			// counts as missing here.
			String keyWithPostfix = mKeyFinder.findProperKeyStr(key, true);
			if (!TextUtils.isEmpty(keyWithPostfix)) {
				return mFetcher.getDouble(keyWithPostfix);
			} else {
				return defaultValue;
			}
		} else {
			return mValueParser.getDouble(strValue, defaultValue);
		}
	}

	@Override
	public ThJSONObject getJsonObject(RemoteConfigKey key, ThJSONObject defaultValue) {
		if (!isReady()) {
			gDebug.w("getRawJSONObject. RemoteConfigController is not ready, return default");
			return defaultValue;
		}

		String rawJsonObjectStr = getRawString(key);
		if (TextUtils.isEmpty(rawJsonObjectStr)) {
			return defaultValue;
		}

		// Checked only after the raw string is found non-empty, so a key that has become empty
		// returns the default even if an old parsed object is still cached.
		String cacheKey = key.toString();
		if (mJsonObjectCache.containsKey(cacheKey)) {
			return mJsonObjectCache.get(cacheKey);
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(rawJsonObjectStr);
		} catch (JSONException e) {
			// Can't new JSONObject from raw str. Try to URL-decode it with utf-8.
			try {
				// Fallback for URL-encoded values. For example, "%7B%22a%22%3A1%7D" fails to
				// parse, decodes to {"a":1}, and then parses. If decoding also fails, the first
				// parse exception is logged and the default is returned.
				jsonObject = new JSONObject(URLDecoder.decode(rawJsonObjectStr, "UTF-8"));
			} catch (JSONException | UnsupportedEncodingException e1) {
				gDebug.e(e);
				return defaultValue;
			}
		}
		// The wrapper carries the shared JSON reader, so nested reads use the same parser and
		// placeholders.
		ThJSONObject thJsonObject = new ThJSONObject(jsonObject, mJsonReader);

		mJsonObjectCache.put(cacheKey, thJsonObject);

		return thJsonObject;
	}

	@Override
	public ThJSONArray getJsonArray(RemoteConfigKey key, ThJSONArray defaultValue) {
		if (!isReady()) {
			gDebug.w("getJsonArray. RemoteConfigController is not ready, return default");
			return defaultValue;
		}

		String rawJsonArrayStr = getRawString(key);
		if (TextUtils.isEmpty(rawJsonArrayStr)) {
			gDebug.w("getJsonArray. json array str is null");
			return defaultValue;
		}

		String cacheKey = key.toString();
		if (mJsonArrayCache.containsKey(cacheKey)) {
			gDebug.d("getJsonArray. get from cache");
			return mJsonArrayCache.get(cacheKey);
		}

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(rawJsonArrayStr);
		} catch (JSONException e) {
			// Can't new JSONArray from raw str. Try to URL-decode it with utf-8.
			try {
				// Same decode fallback as getJsonObject, applied to arrays.
				jsonArray = new JSONArray(URLDecoder.decode(rawJsonArrayStr, "UTF-8"));
			} catch (JSONException | UnsupportedEncodingException e1) {
				gDebug.e(e);
				return defaultValue;
			}
		}
		ThJSONArray thJsonArray = new ThJSONArray(jsonArray, mJsonReader);

		mJsonArrayCache.put(cacheKey, thJsonArray);

		return thJsonArray;
	}

	@Override
	public String[] getStringArray(RemoteConfigKey key, String[] defaultValue) {
		if (!isReady()) {
			gDebug.w("getStringArray. RemoteConfigController is not ready, return default. Key: " + key);
			return defaultValue;
		}

		// Goes through getJsonArray, so it shares that method's lookup order, cache and decode
		// fallback.
		ThJSONArray jsonArray = getJsonArray(key, null);
		if (jsonArray == null) {
			return defaultValue;
		}

		return mValueParser.getStringArray(jsonArray.getRawJsonArray(), defaultValue);
	}

	@Override
	public boolean getBoolean(String key) {
		if (!isReady()) {
			gDebug.w("getBoolean. RemoteConfigController is not ready, return default");
			return false;
		}
		// Reads the fetcher directly by the raw string key, skipping the AB test, condition and
		// postfix steps.
		return mFetcher.getBoolean(key);
	}

	@Override
	public boolean isReady() {
		return mIsInitialized;
	}

	@Override
	public void refresh() {
		if (!isReady()) {
			gDebug.e("Not ready. Skip refreshFromServer");
			return;
		}
		mFetcher.refreshFromServer();
	}

	@Override
	public String getVersion() {
		if (!isReady()) {
			gDebug.w("getVersionId. RemoteConfigController is not ready, return default");
			return null;
		}
		return mFetcher.getVersion();
	}

	@Override
	public boolean isInTestMode(Context context) {
		// Delegates to AppRemoteConfigHost with the given context and does not depend on isReady.
		return AppRemoteConfigHost.isTestEnabled(context);
	}

	@Override
	public void setTestMode(Context context, boolean testMode) {
		AppRemoteConfigHost.setTestEnabled(context, testMode);
	}

	@Override
	public boolean isInForceRefreshMode(Context context) {
		return AppRemoteConfigHost.isForceRefreshEnabled(context);
	}

	@Override
	public void setForceRefreshMode(Context context, boolean forceRefreshMode) {
		AppRemoteConfigHost.setForceRefreshEnabled(context, forceRefreshMode);
	}

	public String getInstallSource(Context context) {
		return AppRemoteConfigHost.getInstallSource(context);
	}

	public void setInstallSource(Context context, String installSource) {
		AppRemoteConfigHost.setInstallSource(context, installSource);
	}

	@Override
	public String getRemoteConfigFetcherType() {
		// Unlike the getters, this has no isReady guard, so it needs init to have set mFetcher.
		return mFetcher.getRemoteConfigFetcherType();
	}

	@Override
	public void cleanCache() {
		// The null checks let cleanCache run safely before init or before AB testing is enabled.
		if (null != mJsonObjectCache) {
			mJsonObjectCache.clear();
		}
		if (null != mJsonArrayCache) {
			mJsonArrayCache.clear();
		}
		if (null != mFetcher) {
			mFetcher.clearCache();
		}
		if (null != mABTestManager) {
			mABTestManager.clearCache();
		}
	}

	@Override
	public String getRegion() {
		// Before init, mParams is null and the region falls back to the country of the current
		// locale.
		if (null == mParams) {
			return CustomLocaleUtils.getLocale().getCountry();
		} else {
			return mParams.region;
		}
	}

	/**
	 * Create an instance of {@link ThJSONObject} backed by this controller's json reader.
	 *
	 * @param jsonObject The raw json object
	 * @return The wrapped json object
	 */
	public ThJSONObject createThJSONObject(JSONObject jsonObject) {
		return new ThJSONObject(jsonObject, mJsonReader);
	}

	public void sendEvents() {
		// Each entry is either a plain key or a dotted path into a JSON object. Every entry is
		// sent as an event named "entry-value", with the text "null" used when no value is found.
		String[] eventKeyValues = getStringArray("com_SendEventKeys", null);
		if (null == eventKeyValues || eventKeyValues.length <= 0) {
			gDebug.d("No Event for KeyValues to send");
			return;
		}

		for (String eventKeyValue : eventKeyValues) {
			String value = "null";
			if (eventKeyValue.contains(".")) {
				// For example, "ads.banner.on" reads root object "ads", then its nested object
				// "banner", then string "on". "ads." splits to ["ads"] because trailing empty
				// strings are dropped, so that entry is skipped.
				String[] keys = eventKeyValue.split("\\.");
				if (keys.length < 2) {
					continue;
				}
				ThJSONObject rootObject = getJsonObject(keys[0], null);
				if (null != rootObject) {
					value = getInnerJsonValue(rootObject, keys, 1);
				}
			} else {
				value = getString(eventKeyValue, "null");
			}

			String event = eventKeyValue + "-" + value;

			EasyTracker.getInstance().sendEvent(event, null);
		}
	}

	/**
	 * Walks keys from index down through nested objects. It reads a string at the last key and
	 * returns null if any intermediate object is missing or the path is out of range.
	 */
	private String getInnerJsonValue(ThJSONObject originalObj, String[] keys, int index) {
		if (keys.length < 2) {
			return null;
		}
		if (index >= keys.length) {
			return null;
		}
		if (index == keys.length - 1) {
			return originalObj.getString(keys[index], null);
		} else {
			ThJSONObject thJSONObject = originalObj.getJSONObject(keys[index]);
			if (null == thJSONObject) {
				return null;
			}
			return getInnerJsonValue(thJSONObject, keys, index + 1);
		}
	}

	/**
	 * Key callback for finding remote config keys.
	 */
	private final RemoteConfigKeyFinder.RemoteConfigKeyParserCallback mKeyCallback
		= new RemoteConfigKeyFinder.RemoteConfigKeyParserCallback() {
		@Override
		public boolean doesKeyExist(String key, boolean isLong) {
			if (isLong) {
				return mFetcher.getLong(key) != 0;
			} else {
				return mFetcher.doesStringKeyExist(key);
			}
		}
	};
}
