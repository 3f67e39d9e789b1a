/*
 * Stand-in for the maker's data platform (personalities): a personality is a named group of
 * tables (its dominant table first). None is defined in this program: asking for one fails.
 */
package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataAccessException;

import java.util.List;

public class PersonalityConfigurationUtil {

    public static List getConstituentTables(String personalityName) throws DataAccessException {
        throw new DataAccessException("The personality " + personalityName + " is not defined");
    }

    public static List getMandatoryConstituentTables(String personalityName) throws DataAccessException {
        throw new DataAccessException("The personality " + personalityName + " is not defined");
    }
}
