package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The time zone handler, which no file of the tree held: the SCP edition's SCPTimeZoneEntityHandler
 * extends it. The files call none of its own members.
 */
public class TimeZoneEntityHandler extends DefaultEntityHandler {

    public TimeZoneEntityHandler(Entity entity) {
        super(entity);
    }
}
