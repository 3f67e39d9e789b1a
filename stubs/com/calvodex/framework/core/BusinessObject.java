package com.calvodex.framework.core;

public interface BusinessObject {
}
