/*
 * The activity's cache of loaded assets, created on demand by ensureAssetCache and released
 * before a URL is opened or a project is switched.
 */
package unnamed;

import java.util.Vector;

public class AssetCache {

    private final Vector<Asset> assets = new Vector<Asset>();

    public void release() {
        for (Asset asset : assets) {
            asset.release();
        }
        assets.clear();
    }
}
