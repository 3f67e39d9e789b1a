package com.calvodex.servicedesk.kbase.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The solutions' fixed names. */
public class SolutionConstants {

    /** A solution's fields that a non-login user is not shown nor may search by: the people and groups behind it. */
    public static final List<String> NON_LOGIN_UN_ALLOWED_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "owner", "approver", "created_by", "last_updated_by", "user_groups"));
}
