/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the description of a module whose lists the framework builds.
 */
package com.calvodex.framework.sqlbuilder;

public class ModuleDetails {
}
