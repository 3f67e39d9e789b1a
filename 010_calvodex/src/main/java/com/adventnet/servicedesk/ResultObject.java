package com.adventnet.servicedesk;

/** The outcome of a service desk operation, which a workflow error may carry back to its caller. */
public class ResultObject {
}
