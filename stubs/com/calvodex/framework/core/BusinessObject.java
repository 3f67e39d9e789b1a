/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.core.BusinessObject): the mark of a
 * module's factory, the business logic over its repository.
 */
package com.calvodex.framework.core;

public interface BusinessObject {
}
