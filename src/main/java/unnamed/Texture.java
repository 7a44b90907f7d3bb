/*
 * Element type of CLevel.textures; the code uses it only as a type.
 */
package unnamed;

public class Texture {
}
