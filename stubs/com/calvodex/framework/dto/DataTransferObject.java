/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the base of the objects that carry a module's values between its actions and its
 * repository.
 */
package com.calvodex.framework.dto;

public class DataTransferObject {
}
