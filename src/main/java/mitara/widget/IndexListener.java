/*
 * Declares one callback, onIndexChanged, which receives an int index.
 */
package mitara.widget;

public interface IndexListener {

    void onIndexChanged(int index);
}
