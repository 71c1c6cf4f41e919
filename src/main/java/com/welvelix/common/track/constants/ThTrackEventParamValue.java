package com.welvelix.common.track.constants;

/**
 * 统计事件参数值管理. The app's TrackConstants.EventParamValue extends it with its own values.
 */
public interface ThTrackEventParamValue {
}
