/*
 * Lists the type filters a scan view can apply, with None for no filter.
 */
package com.melbenex.feature.scan.bean

enum class FilterFileType {
    None,
    Photo,
    Video,
    Audio,
    Document;
}
