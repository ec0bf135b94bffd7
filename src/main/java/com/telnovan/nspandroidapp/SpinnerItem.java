/*
 * Mutable holder for one spinner entry that pairs an int value with display text and a selection
 * flag; new instances start at 0, empty text and unselected.
 */
package com.telnovan.nspandroidapp;

public class SpinnerItem {
    private int _val;
    private String _text;
    private boolean _selected;
    
    public SpinnerItem(){
        _val = 0;
        _text = "";
        _selected = false;
    }
    
    public void setVal(int val){
        _val = val;
    }
    
    public int getVal(){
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
