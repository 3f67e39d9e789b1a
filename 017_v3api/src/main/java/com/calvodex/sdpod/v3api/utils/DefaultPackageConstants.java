package com.calvodex.sdpod.v3api.utils;

/**
 * This interface contains constants related to default packages.
 */
public interface DefaultPackageConstants {
	
	/**
	 * Interface directory.
	 */
	public String INTERFACE_DIR = "impl";
	/**
	 * Entity validator directory.
	 */
	public String ENTITY_VALIDATOR_DIR = "entity.validator";
	/**
	 * Listener directory.
	 */
	public String LISTENER_DIR = "listener";
	/**
	 * Transformer directory.
	 */
	public String TRANSFORMER_DIR = "transformer";
	/**
	 * Entity bean directory.
	 */
	public String ENTITY_BEAN_DIR = "entitybean";
	/**
	 * Bean directory.
	 */
	public String BEAN_DIR = "bean";
	/**
	 * Handler implementation directory.
	 */
	public String HANDLER_IMPL_DIR = "handlerimpl";
}
