package com.calvodex.sdpod.v3api.bean;

/**
 * The MSP edition's request bean, which no file of the tree held: a request of a customer account, as the SCP
 * edition's SCPWorkOrder extends it. The files call none of its own members.
 */
public class MSPWorkOrder extends WorkOrder {
}
