// Stand-in for the maker's shade-finder result: the nearest cooler, warmer, lighter and darker shades
// (index into the candidates, -1 when none, and their colour distance), filled in by the engine.
package com.pf.ymk.shadefinder;

public class ShadeNeighborResult {
    public int cooler_item_index = -1;
    public double cooler_item_delta_e = Double.MAX_VALUE;
    public int warmer_item_index = -1;
    public double warmer_item_delta_e = Double.MAX_VALUE;
    public int lighter_item_index = -1;
    public double lighter_item_delta_e = Double.MAX_VALUE;
    public int darker_item_index = -1;
    public double darker_item_delta_e = Double.MAX_VALUE;
}
