/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the base of a module's API error codes.
 */
package com.calvodex.framework.sqlbuilder;

public class APIConstants {

    protected APIConstants() {
    }
}
