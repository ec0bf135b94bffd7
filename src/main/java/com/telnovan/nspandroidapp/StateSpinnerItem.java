/*
 * Same holder as SpinnerItem, except the value is a String that defaults to the text "0" rather
 * than a number; new instances start with empty text and unselected.
 */
package com.telnovan.nspandroidapp;

public class StateSpinnerItem {
    private String _val;
    private String _text;
    private boolean _selected;
    
    public StateSpinnerItem(){
        _val = "0";
        _text = "";
        _selected = false;
    }
    
    public void setVal(String val){
        _val = val;
    }
    
    public String getVal(){
        return _val;
    }
    
    public void setText(String text){
        _text = text;
    }
    
    public String getText(){
        return _text;
    }

    public boolean is_selected() {
        return _selected;
    }

    public void set_selected(boolean _selected) {
        this._selected = _selected;
    }
}
