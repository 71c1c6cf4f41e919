package com.melbenex.data.bean

import com.melbenex.data.bean.Status.*

/**
 * @param <T> type of the resource's data
 * @param <E> type of the resource's error
 */
data class Resource<T, E>(val status: Status, val data: T?, val message: E?) {
    // Factories fix the status; only error and cancelled carry a message, and data may be null for
    // any status.
    companion object {
        fun <T, E> succeed(data: T?): Resource<T, E> = Resource(SUCCESS, data, null)

        fun <T, E> error(msg: E?, data: T? = null): Resource<T, E> = Resource(ERROR, data, msg)

        fun <T, E> running(data: T?): Resource<T, E> = Resource(RUNNING, data, null)

        /**
         * Both arguments default to null, so a bare cancelled() has neither message nor data.
         */
        fun <T, E> cancelled(msg: E? = null, data: T? = null): Resource<T, E> = Resource(CANCELLED, data, msg)
    }
}
