/*
 * Stand-in for the maker's custom view framework (com.adventnet.customview.ViewData):
 * the data a custom view gives back, its table model.
 */
package com.adventnet.customview;

public class ViewData {

    private final com.adventnet.model.Model model;

    public ViewData(com.adventnet.model.Model model) {
        this.model = model;
    }

    public com.adventnet.model.Model getModel() {
        return model;
    }

    @Override
    public String toString() {
        return "ViewData[" + model + "]";
    }
}
