/*
 * Builds a remote config key whose only postfix is the region. The single-key constructor wraps
 * the key as one segment with an empty prefix.
 */
package com.welvelix.common.remoteconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This key contains '_region' search postfix.
 */
public class RegionRemoteConfigKey extends RemoteConfigKey {
	public RegionRemoteConfigKey(String key, String region) {
		super("", new String[]{key});
		initPostfix(region);
	}

	public RegionRemoteConfigKey(String prefix, String[] segments, String region) {
		super(prefix, segments);
		initPostfix(region);
	}

	private void initPostfix(String region) {
		List<String> postfixes = new ArrayList<>();

		if (!TextUtils.isEmpty(region)) {
			postfixes.add(region);
		}

		// An empty region leaves setPostfixes uncalled, so the key keeps its base postfixes.
		if (postfixes.size() > 0) {
			setPostfixes(postfixes.toArray(new String[0]));
		}
	}
}
