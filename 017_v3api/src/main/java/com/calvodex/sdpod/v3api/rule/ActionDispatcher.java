/*
 * Contract for acting on a set of variable bindings passed to fire.
 */
package com.calvodex.sdpod.v3api.rule;

public interface ActionDispatcher {

    public void fire(VariableHolder bindings);
}
