/*
 * Element type of the sprite pool GameData.sprites, which CLevel.initObjectPools allocates empty;
 * no code reads a member of it, so it holds none.
 */
package unnamed;

public class Sprite2 {
}
