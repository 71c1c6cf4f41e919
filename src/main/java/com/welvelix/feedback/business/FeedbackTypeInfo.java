/*
 * Pairs an id with a description for one feedback type, as listed by the init callback.
 */
package com.welvelix.feedback.business;

public class FeedbackTypeInfo {
    public String feedbackTypeId;
    public String feedbackTypeDesc;

    public FeedbackTypeInfo(String feedbackTypeId, String feedbackTypeDesc) {
        this.feedbackTypeId = feedbackTypeId;
        this.feedbackTypeDesc = feedbackTypeDesc;
    }
}
