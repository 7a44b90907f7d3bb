/*
 * Type of CLevel.stateHolderA/B, which resetState clears; the code uses it only as a type.
 */
package unnamed;

public class Timeline {
}
