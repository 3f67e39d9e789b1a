/*
 * Stand-in for the maker's data platform: the contract of a named sequence generator, which the
 * product implements (SequenceGeneratorImpl).
 */
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

public interface SequenceGenerator {
    void init(String name) throws PersistenceException;

    void cleanup() throws PersistenceException;

    Object nextValue();

    Object getCurrentValue();

    Object setValue(Object value) throws DataAccessException;

    void remove() throws PersistenceException;

    void renameTo(String newName) throws PersistenceException;

    String getName();

    Object getMaxValue();

    Object getStartValue();

    int getBatchSize();
}
