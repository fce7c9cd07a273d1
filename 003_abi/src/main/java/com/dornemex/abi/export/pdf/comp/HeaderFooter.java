/*
 * Builds the header or footer of one page as a list of ColumnText blocks. The model supplies
 * groups of lines, and each group's position in the list chooses its alignment: left, center or
 * right. Each line becomes its own column, stacked upward from y for headers and downward from y
 * for footers. Before layout, &[NAME] variables in each line are replaced with values from the
 * job's shared variable map, the page number, or the current date and time.
 */
package com.dornemex.abi.export.pdf.comp;

import com.dornemex.abi.common.i18n.InternationalDate;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.export.pdf.TableViewExportJob;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeaderFooter extends BasicPainter {
	/**
	 * Gap in points added between consecutive lines, on top of the measured line height.
	 */
	private static final int ROW_DISTANCE = 3;
	private static final int IDX_LEFT = 0;
	private static final int IDX_CENTER = 1;
	private static final int IDX_RIGHT = 2;
	
	/**
	 * Zero-based page index; &[PAGE] is rendered as index + 1.
	 */
	private int index;
	private boolean isHeader;
	
	public HeaderFooter(int index, boolean isHeader, TableViewExportJob exportJob) {
		super(exportJob);
		this.index = index;
		this.isHeader = isHeader;
	}
	
	@Override
	public List<ColumnText> createContent(PdfContentByte pdfContentByte) {
		List<ColumnText> cts = new ArrayList<ColumnText>();
		List<String[]> listHeaderFooter = isHeader ? model.getListHeaderRow() : model.getListFooterRow();
		if(listHeaderFooter != null){
			//页眉按最长的一组补齐，使每一行头尾对齐
			int maxLen = 0;
			if(this.isHeader){
				for(int i = 0; i< listHeaderFooter.size();i++){
					String[] headfoot = listHeaderFooter.get(i);
					if(headfoot == null || headfoot.length == 0) continue;
					if(maxLen < headfoot.length) maxLen = headfoot.length;
				}
			}
			for(int i = 0; i< listHeaderFooter.size();i++){
				String[] headfoot = listHeaderFooter.get(i);
				if(headfoot == null || headfoot.length == 0) continue;
				if(this.isHeader){
					// Padding appends nulls, which render as empty lines. Headers are stacked from
					// the last line upward, so the blanks sit at the bottom and the first lines of
					// all groups end at the same height. For example, with groups of 3 and 2
					// lines, the 2-line group becomes a, b, null.
					if(maxLen > headfoot.length) 
						headfoot = Arrays.copyOf(headfoot, maxLen);
					cts.addAll(createHeader(pdfContentByte, i, headfoot));
				}else{
					cts.addAll(createFooter(pdfContentByte, i, headfoot));
				}
			}
		}
		
		return cts;
	}

	private List<ColumnText> createHeader(PdfContentByte pdfContentByte, int i, String[] headfoot) {
		List<ColumnText> cts = new ArrayList<ColumnText>(headfoot.length);
		float y = getY();
		ColumnText ct = null;
		Font font = getFont();
		float textHeight = getTextHeight(null);
		// Walks from the last line to the first, so the last line is lowest. With y = 800 and a
		// line height of 10, the last line's column tops at 821 (21 extra for the first one
		// placed), the next at 834 and the next at 847.
		for(int j = headfoot.length -1; j >=0 ;j--){
			String text = headfoot[j];
			if(text == null || text.isEmpty()){
				text = "";
			}
			//若包含系统变量,则替换
			text = parseHFSystemVar(text);
			Paragraph p = new Paragraph(text,font);
			setAlignment(p, i);
			ct = new ColumnText(pdfContentByte);
			// 首行额外留出空间
			if(j == headfoot.length-1) y+= 21;
			ct.setSimpleColumn(getX(), 0, getX()+getWidth(), y);
			ct.addElement(p);
			cts.add(ct);
			y += (textHeight + ROW_DISTANCE);
		}
		return cts;
	}
	
	private List<ColumnText> createFooter(PdfContentByte pdfContentByte, int i, String[] headfoot) {
		List<ColumnText> cts = new ArrayList<ColumnText>(headfoot.length);
		float y = getY();
		ColumnText ct = null;
		Font font = getFont();
		float textHeight = getTextHeight(null);
		for(int j = 0; j < headfoot.length ;j++){
			String text = headfoot[j];
			if(text == null || text.isEmpty()){
				text = "";
			}
			//若包含系统变量,则替换
			text = parseHFSystemVar(text);
			Paragraph p = new Paragraph(text,font);
			setAlignment(p, i);
			ct = new ColumnText(pdfContentByte);
			ct.setSimpleColumn(getX(), -10, getX()+getWidth(), y);
			ct.addElement(p);
			cts.add(ct);
			y = y - (textHeight + ROW_DISTANCE);
		}
		return cts;
	}

	private void setAlignment(Paragraph p,int index){
		// Groups beyond the third leave the paragraph's default alignment.
		switch(index){
		case IDX_LEFT:p.setAlignment(Element.ALIGN_LEFT);break;
		case IDX_CENTER:p.setAlignment(Element.ALIGN_CENTER);break;
		case IDX_RIGHT:p.setAlignment(Element.ALIGN_RIGHT);break;
		}
	}

	/**
	 * 使用正则表达式寻找需要替换的系统变量
	 * @param headfoot  页眉页脚字符串
	 * @return 替换后的头尾字符串
	 */
	private String parseHFSystemVar(String headfoot) {
		Map<String,String> mapHFVar = exportJob.getMapHFVar();
		String regex = "&\\[[a-zA-Z]+\\]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(headfoot);
		// Each match is first looked up, ignoring case, among the job's map entries. DATE, TIME
		// and PAGECOUNT values are stored there on first use, so later headers and footers of the
		// same job reuse the same value. PAGE is never stored and is computed per page.
		while(m.find()){
			String g = m.group();
			for(Map.Entry<String, String> entry:mapHFVar.entrySet()){
				if(entry.getKey().equalsIgnoreCase(g)){
					headfoot = replaceValue(headfoot,g,entry.getValue());
					break;
				}
			}
			//根据系统变量类型，不同替换方式
			if(HFSystemVar.DATE.getName().equalsIgnoreCase(g) && !mapHFVar.containsKey(HFSystemVar.DATE.getName())){
				String value = nowToYmd();
				headfoot = replaceValue(headfoot,g,value);
				mapHFVar.put(HFSystemVar.DATE.getName(), value);
			}else if(HFSystemVar.TIME.getName().equalsIgnoreCase(g) && !mapHFVar.containsKey(HFSystemVar.TIME.getName())){
				String value = nowToHms();
				headfoot = replaceValue(headfoot,g,value);
				mapHFVar.put(HFSystemVar.TIME.getName(), value);
			}else if(HFSystemVar.PAGE.getName().equalsIgnoreCase(g)){
				headfoot = replaceValue(headfoot,g,index+1+"");
			}else if(HFSystemVar.PAGECOUNT.getName().equalsIgnoreCase(g) && !mapHFVar.containsKey(HFSystemVar.PAGECOUNT.getName())){
				String value = exportJob.getPageCount()+"";
				headfoot = replaceValue(headfoot,g,value);
				mapHFVar.put(HFSystemVar.PAGECOUNT.getName(), value);
			}
		}
		return headfoot;
	}
	
	private String replaceValue(String src,String g,String value){
		// The match is turned into a regex by escaping its brackets, and every occurrence in the
		// string is replaced, not only the matched one.
		String regex = g.replace("[", "\\[").replace("]", "\\]");
		return src.replaceAll(regex, value);
	}
	
	/**
	 *取当前日期的年月日，根据国际化设置格式化为字符串
	 *@return年月日格式化后的字符串
	 */
	private String nowToYmd() {
		InternationalDate i12d = CalendarUtil.getInternational();
		// Pattern and time zone come from CalendarUtil's international settings rather than the
		// JVM default zone.
		SimpleDateFormat formater = new SimpleDateFormat(i12d.getDateFormat());
		formater.setTimeZone(i12d.getTimeZone());
		return formater.format(new Date());
	}
	
	/**
	 * 取当前日期的时分秒，格式化为字符串
	 * @return 时分秒格式化后的字符串
	 */
	private String nowToHms(){
		InternationalDate i12d = CalendarUtil.getInternational();
		SimpleDateFormat formater = new SimpleDateFormat(i12d.getTimeFormat());
		formater.setTimeZone(i12d.getTimeZone());
		return formater.format(new Date());
	}
}
