/*
 * Stand-in for the maker's custom view framework (com.adventnet.customview.ViewData):
 * the data a custom view gives back, its table model.
 */
package com.adventnet.customview;

public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }

    @Override
    public String toString() {
        return "ViewData[" + model + "]";
    }
}
