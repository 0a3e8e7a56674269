package com.lordara.eam.base;

public interface Circular {

    public abstract void moveToTail();
}// end of Circular
