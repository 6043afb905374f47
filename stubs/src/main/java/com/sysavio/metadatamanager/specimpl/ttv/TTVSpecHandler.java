// Stand-in for the metadata manager's asset spec handler: copies an asset with its fields and child assets.
package com.sysavio.metadatamanager.specimpl.ttv;

import com.sysavio.metadatamanager.AssetCopyException;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.Item;
import com.sysavio.metadatamanager.model.Relation;

import java.util.ArrayList;

public class TTVSpecHandler {

	public TTVSpecHandler() {
	}

	/**
	 * Deep copy of the asset: its fields and child assets are copied too. The copy has no parent
	 * until it is added to one, which then sets its path.
	 * 
	 * @param keepIds true to give the copies the ids of the originals, false for new ids
	 * @throws AssetCopyException if an asset is neither a known group nor a known item type
	 */
	public Asset copyAsset(Asset asset, boolean keepIds) throws AssetCopyException {
		Asset copy;
		try {
			if (asset instanceof Group) {
				Group group = new Group();
				group.setType(Group.GroupType.valueOf(asset.getAssetType()));
				group.setSeriesDocumentId(((Group) asset).getSeriesDocumentId());
				group.setSeasonAssetId(((Group) asset).getSeasonAssetId());
				copy = group;
			} else if (asset instanceof Item) {
				Item item = new Item();
				item.setType(Item.ItemType.valueOf(asset.getAssetType()));
				copy = item;
			} else {
				throw new AssetCopyException("cannot copy asset " + asset, null);
			}
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new AssetCopyException("cannot copy asset of type " + (asset == null ? null : asset.getAssetType()), e);
		}
		if (keepIds) {
			copy.setId(asset.getId());
		}
		for (Field field : asset.getFields()) {
			Field fieldCopy = new Field(field.getTtvXPath(), field.getValue());
			fieldCopy.setIndices(new ArrayList<Integer>(field.getIndices()));
			copy.addField(fieldCopy);
		}
		for (Relation relation : asset.getRelations()) {
			copy.addChild(copyAsset(relation.getTargetAsset(), keepIds));
		}
		return copy;
	}
}
