package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The announcement handler, which no file of the tree held: the SCP edition's SCPAnnouncementHandler
 * extends it. The files call none of its own members.
 */
public class AnnouncementHandler extends DefaultEntityHandler {

    public AnnouncementHandler(Entity entity) {
        super(entity);
    }
}
