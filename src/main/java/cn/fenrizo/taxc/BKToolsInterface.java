/*
 * Declares one callback, sss, that takes no arguments and returns nothing.
 */
package cn.fenrizo.taxc;

public interface BKToolsInterface {
    void sss();
}
