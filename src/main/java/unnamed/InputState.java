/*
 * Input state shared with CLevel.resetState, which resets it; the key and touch values themselves
 * live in CLevel, so there is nothing here to put back.
 */
package unnamed;

public class InputState {

    public static void reset() {
    }
}
