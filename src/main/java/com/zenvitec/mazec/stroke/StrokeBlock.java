package com.zenvitec.mazec.stroke;

/**
 * One block (a character or a word) of strokes, named by their stroke orders.
 */
public class StrokeBlock {
    public long[] strokeOrders;

    public StrokeBlock(long[] strokeOrders) {
        this.strokeOrders = strokeOrders;
    }
}
