package com.calvodex.servicedesk.sdpai.utils;

/** A request as a training data set holds it: its id, its text (subject) and the label learnt (its template or category). */
public class AIWorkOrder {

    private final Long workOrderId;
    private final String subject;
    private final Long label;

    public AIWorkOrder(Long workOrderId, String subject, Long label) {
        this.workOrderId = workOrderId;
        this.subject = subject;
        this.label = label;
    }

    public Long getWorkOrderId() {
        return workOrderId;
    }

    public String getSubject() {
        return subject;
    }

    public Long getLabel() {
        return label;
    }
}
