/*
 * Builds color palettes from preset cosmetic skins: each of four fixed skins is loaded, one named
 * item group is read, and its values become a CustomPalette.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cosmetic.CosmeticModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaletteDomain extends AbstractDomain {
	public PaletteDomain() {
		super(null);
	}

	/**
	 * Returns four entries in a fixed order. An entry is null when its skin fails to load or has
	 * no item matching paletteType.
	 */
	public List<CustomPalette> getPresetPalettes(String paletteGroup,
			String paletteType) {
		List<CustomPalette> presets = new ArrayList<CustomPalette>();

		presets.add(createPalette(paletteGroup, paletteType,
				"white"));
		presets.add(createPalette(paletteGroup, paletteType,
				"darkBlue"));
		presets.add(createPalette(paletteGroup, paletteType,
				"gold"));
		presets.add(createPalette(paletteGroup, paletteType,
				"cyan"));

		return presets;
	}

	private CustomPalette createPalette(String paletteGroup,
			String paletteType, String skin) {
		CosmeticModel cosmeticModel;
		try {
			cosmeticModel = CosmeticModel.loadPresetCosmetic(skin);
		} catch (PersistentModelParseException e) {
			return null;
		}

		List<CosmeticModel.Item> items = cosmeticModel.getGroup(paletteGroup);

		// With no paletteType, each item in the group adds one color. Otherwise the first item
		// whose key equals paletteType is split on commas, so "a,b,c" gives three colors.
		if (paletteType == null) {
			List<String> colors = new ArrayList<String>();
			for (CosmeticModel.Item item : items) {
				colors.add(item.getValue());
			}

			CustomPalette palette = new CustomPalette();
			palette.setPresetName(skin);
			palette.setColors(colors);
			return palette;
		} else {
			for (CosmeticModel.Item item : items) {
				if (paletteType.equals(item.getKey())) {
					String[] colors = item.getValue().split(",");

					CustomPalette palette = new CustomPalette();
					palette.setPresetName(skin);
					palette.setColors(Arrays.asList(colors));
					return palette;
				}
			}
			return null;
		}
	}
}
