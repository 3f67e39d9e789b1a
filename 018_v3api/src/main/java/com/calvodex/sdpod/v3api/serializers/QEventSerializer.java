/*
 * Converts QEvent objects to and from their protobuf form through QEvent's conversion helpers.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.proto.Qevent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QEventSerializer implements SDPSerializer
{

	public static final Logger LOGGER = Logger.getLogger(QEventSerializer.class.getName());
	@Override
	public byte[] getBytes(Object object)
	{
		// Any object that is not a QEvent fails here with a ClassCastException.
		QEvent qEvent = (QEvent) object;
		return QEvent.getQEventProto(qEvent).toByteArray();
	}

	@Override
	public Object fromBytes(byte[] data)
	{
		// Stays null when parsing or conversion throws, so callers get null rather than an
		// exception; the failure is only logged at INFO.
		QEvent qEvent = null;
		try
		{
			qEvent = QEvent.getQEvent(Qevent.QEventProto.parseFrom(data));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while parsing data from bytes", e);
		}
		return qEvent;
	}
	

}
