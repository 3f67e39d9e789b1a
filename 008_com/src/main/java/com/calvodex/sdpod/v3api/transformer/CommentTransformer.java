package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The output of a comment entity (a comment or a reply to one): the default transform, which its subclasses
 * (ApprovalClarificationTransformer) extend.
 */
public class CommentTransformer extends DefaultEntityTransformer {

	public CommentTransformer(Entity entity) {
		super(entity);
	}
}
