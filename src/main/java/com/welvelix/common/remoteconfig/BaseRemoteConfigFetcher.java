package com.welvelix.common.remoteconfig;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class implement {@link RemoteConfigFetcher}.
 * This class contains basic place holder reading methods.
 */
public abstract class BaseRemoteConfigFetcher implements RemoteConfigFetcher {

	private static final String KEY_PLACEHOLDERS = "com_Placeholders";
	private static final String KEY_CONDITION_PLACEHOLDERS = "com_ConditionPlaceholders";

	@Override
	public boolean doesStringKeyExist(String key) {
		// A value equal to the default string counts as absent, even when the key is present with
		// that exact value.
		return !TextUtils.equals(getString(key), getDefaultString());
	}

	@Override
	public Map<String, String> getPlaceHolders() {
		return getPlaceHolders(KEY_PLACEHOLDERS);
	}

	@Override
	public Map<String, String> getConditionPlaceHolders() {
		return getPlaceHolders(KEY_CONDITION_PLACEHOLDERS);
	}

	/**
	 * Get place holders by place holder key name.
	 *
	 * @param key Place holder key name
	 * @return Place holders as a map
	 */
	private Map<String, String> getPlaceHolders(String key) {
		// Returns null, never an empty map, when the placeholder object is missing or has no
		// entries.
		JSONObject jsonObject = getJsonObject(key);
		if (null == jsonObject) {
			return null;
		}

		Map<String, String> holders = new HashMap<>();
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String holderKey = it.next();
			// optString yields a string for any JSON type, so non-string placeholder values are
			// stored in text form.
			holders.put(holderKey, jsonObject.optString(holderKey));
		}

		if (holders.size() <= 0) {
			return null;
		}

		return holders;
	}
}
