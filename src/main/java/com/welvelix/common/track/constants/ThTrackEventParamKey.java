package com.welvelix.common.track.constants;

/**
 * 统计事件参数 key 管理. The app's TrackConstants.EventParamKey extends it with its own keys.
 */
public interface ThTrackEventParamKey {
}
