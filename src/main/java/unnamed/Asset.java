/*
 * A loaded asset (CLevel.currentAsset/nextAsset); release frees what it holds.
 */
package unnamed;

public class Asset {

    public byte[] data;

    public void release() {
        data = null;
    }
}
