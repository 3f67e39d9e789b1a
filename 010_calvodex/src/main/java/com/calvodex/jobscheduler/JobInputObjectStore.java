package com.calvodex.jobscheduler;

/** The objects a job queued in this server hands to its executor beside its JSON input. */
public class JobInputObjectStore {
}
