package com.melbenex.data.bean;

/**
 * Declares a stateless event class whose only member is a no-argument constructor, so instances
 * carry no data.
 */
public class DismissRequestEvent {

    public DismissRequestEvent() {

    }
}
