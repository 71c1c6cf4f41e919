/*
 * Builds a remote config key whose postfixes are ordered most specific first. With language "en"
 * and country "US" they are "en_US", then "en", then "US". Any empty part is skipped, and the
 * combined form is added only when both parts are present.
 */
package com.welvelix.common.remoteconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This key contains "_languageCode_countryCode", "_languageCode" and "_countryCode" search postfixes.
 */
public class LocaleRemoteConfigKey extends RemoteConfigKey {

	public LocaleRemoteConfigKey(String prefix, String[] segments, String languageCode, String countryCode) {
		super(prefix, segments);
		initPostfix(languageCode, countryCode);
	}

	private void initPostfix(String languageCode, String countryCode) {
		List<String> postfixes = new ArrayList<>();

		if (!TextUtils.isEmpty(languageCode) && !TextUtils.isEmpty(countryCode)) {
			postfixes.add(languageCode + "_" + countryCode);
		}

		if (!TextUtils.isEmpty(languageCode)) {
			postfixes.add(languageCode);
		}

		if (!TextUtils.isEmpty(countryCode)) {
			postfixes.add(countryCode);
		}

		// If both codes are empty, setPostfixes is never called and the key keeps whatever
		// postfixes its base class starts with.
		if (postfixes.size() > 0) {
			setPostfixes(postfixes.toArray(new String[0]));
		}
	}
}
