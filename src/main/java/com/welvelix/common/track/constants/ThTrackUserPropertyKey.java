package com.welvelix.common.track.constants;

/**
 * 用户属性 key 管理. The app's TrackConstants.UserPropertyKey extends it with its own keys.
 */
public interface ThTrackUserPropertyKey {
}
