package com.calvodex.sdpod.v3api.bean;

/** A request (work order) as the v3 API gives it, the bean that a request's job hands on. */
public class WorkOrder extends EntityBeanObject {
}
