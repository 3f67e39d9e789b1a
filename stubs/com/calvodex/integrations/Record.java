/*
 * Stand-in for the integrations framework's record (another product's record, field name to value), which no
 * registry serves.
 */
package com.calvodex.integrations;

public interface Record {

    Object get(String fieldName);
}
