/*
 * Lists the approval workflow events, each bound to the entity operation it fires on: CREATED on
 * add, DELETED on delete and the rest on update. Every constant reports the same four approval
 * module names, and names are parsed back case-insensitively.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

public enum ApprovalWorkFlowEvent implements WorkFlowEvent {

    CREATED(EntityOperation.ADD),
    LEVEL_APPROVED(EntityOperation.UPDATE),
    LEVEL_REJECTED(EntityOperation.UPDATE),
    APPROVAL_APPROVED(EntityOperation.UPDATE),
    APPROVAL_REJECTED(EntityOperation.UPDATE),
    APPROVAL_SENT(EntityOperation.UPDATE),
    EDITED(EntityOperation.UPDATE),
    DELETED(EntityOperation.DELETE);

    private final EntityOperation entityOperation;
    private String convienceOperation;

    ApprovalWorkFlowEvent(EntityOperation entityOperation){
        this.entityOperation=entityOperation;
    }

    ApprovalWorkFlowEvent(EntityOperation entityOperation,String convienceOperation){
        this.entityOperation=entityOperation;
        this.convienceOperation=convienceOperation;
    }

    @Override
    public Stack<String> getModuleInfoForEvent() {
        // A new stack is built on each call, so changes one caller makes never reach another; the
        // factory only checks it with contains against its module name.
        Stack<String> stack = new Stack<String>() {
            {
                push("approval");
                push("request_approval");
                push("approval_level");
                push("request_approval_level");
            }
        };
        return stack;
    }

    public static WorkFlowEvent getValueForString(String value){
        try {
            // Upper-casing makes "level_approved" resolve to LEVEL_APPROVED; an unknown name, or a
            // null value whose toUpperCase throws, is caught and yields null.
            return valueOf(value.toUpperCase());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getWorkFlowEventAsString(){
        return toString();
    }

    @Override
    public EntityOperation getEntityOperation() {
        return this.entityOperation;
    }

    @Override
    public String getConvenienceOperationName() {
        return null;
    }
}
