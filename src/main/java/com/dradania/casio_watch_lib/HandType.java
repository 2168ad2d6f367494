/*
 * Numbers watch hands with the integers sent to Dart; DigitalAttention emits the first three when
 * decoding auto hand-set bits.
 */
package com.dradania.casio_watch_lib;

public enum HandType {
    HomeTimeSecond(0),
    HomeTimeMinute(1),
    HomeTimeHour12(2),
    HomeTimeHour24(3),
    WorldTimeMinute(4),
    WorldTimeHour12(5),
    WorldTimeHour24(6),
    Datewheel(7),
    Function1(8),
    FunctionDisc1(9);

    int mIndex;
    HandType(int index) {
        this.mIndex = index;
    }
    public int getValue() {
        return this.mIndex;
    }
}
