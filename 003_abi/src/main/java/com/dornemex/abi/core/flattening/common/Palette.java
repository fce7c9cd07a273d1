/*
 * Chooses a fixed color array from a skin name and a palette type. The skin "test" overrides the
 * type. The static arrays are returned directly, not copied, so a caller that changes one changes
 * it for every later caller.
 */
package com.dornemex.abi.core.flattening.common;

/**
 * 颜色调色板
 */
public class Palette {
	private static final String[] PALETTE_TEST = { "#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#aec7e8",
			"#ffbb78", "#98df8a", "#ff9896", "#c5b0d5", "#8c5646", "#e377c2", "#7f7f7f", "#bcbd22", "#17becf", "#c49c94",
			"#f7b6d2", "#c7c7c7", "#dbdb8d", "#9edae5" };
	private static final String[] PALETTE_WHITE_BASIC		= { "#40A9FF", "#45DAD1",
			"#A0D911", "#FFA940", "#FFDB4A", "#B889EA", "#F57582", "#5372F0", "#52C41A", "#F78ABF" };
	private static final String[] PALETTE_WHITE_BASIC_NEW	= { "#2970FF", "#08C787", "#FFB200", "#F858D0",
			"#00A3F4", "#74D70B", "#FF5522" };
	private static final String[] PALETTE_WHITE_CONTRASTING	= { "#40A9FF", "#A0D911", "#FFA940", "#B889EA", "#F57582", "#FFDB4A" };
	private static final String[] PALETTE_WHITE_SCATTER		= { "#40A9FF", "#FFA940", "#95DE64", "#F57582", "#9F69E2", "#FFDB4A" };
	/**
	 * Holding one color means every value drawn with this palette gets the same color, since any
	 * index modulo 1 is 0.
	 */
	private static final String[] PALETTE_WHITE_PROGRESS	= { "#49A2FF" };


	public enum PaletteType {
		BASE,//默认
		CONTRASTING_LINE,//线对比色
		CONTRASTING_AREA,//面对比色
		PROGRESS//进度
	}
	
	/** 获取默认颜色 */
	public static String getDefaultColor(String skinName){
		// With a null type this is "#2970FF", or "#1f77b4" for the "test" skin.
		return getPalette(skinName, null)[0];
	}
	
	/** 获取调色盘 */
	public static String[] getPalette(String skinName,PaletteType type){
		if("test".equals(skinName)){
			return PALETTE_TEST;
		}
		// A null type and BASE both get the same basic palette.
		if(type == null){
			return PALETTE_WHITE_BASIC_NEW;
		}
		switch(type){
		case PROGRESS:
			return PALETTE_WHITE_PROGRESS;
		case CONTRASTING_LINE:
			return PALETTE_WHITE_CONTRASTING;
		case CONTRASTING_AREA:
			return PALETTE_WHITE_SCATTER;
		default:
			return PALETTE_WHITE_BASIC_NEW;
		}

	}
	
}
