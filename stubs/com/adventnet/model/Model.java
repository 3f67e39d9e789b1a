/*
 * Stand-in for the maker's view framework (com.adventnet.model.Model): the data a view's controller got for it
 * (a table view's CVTableModel).
 */
package com.adventnet.model;

public interface Model {
}
