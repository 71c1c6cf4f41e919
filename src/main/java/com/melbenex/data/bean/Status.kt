/*
 * States that Resource's factory methods attach to a result alongside its data and message.
 */
package com.melbenex.data.bean

enum class Status {
    SUCCESS,
    ERROR,
    RUNNING,
    CANCELLED
}
