/*
 * Static helpers over Apache POI HSSF sheets that convert pixel widths to column widths, read
 * cells as text and write string values into cells. getCellValue maps each cell type to a string:
 * date-formatted numbers through a month-day-year pattern, other numbers through a decimal
 * pattern, formulas as their formula text, and blank or error cells as "". getRow and getCell
 * return the existing row or cell at an index, creating it when the sheet or row has none.
 */
package com.core.cbx.generator.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Excel operation utility class.
 * 
 */
public final class ExcelUtil
{
	public static final short EXCEL_COLUMN_WIDTH_FACTOR = 256;
	
	public static final int UNIT_OFFSET_LENGTH = 7;
	
	public static final int[] UNIT_OFFSET_MAP = new int[] { 0, 36, 73, 109, 146, 182, 219 };
	
	private static final String DEFAULT_DATE_FORMAT = "MMddyyyy";
	
	private static final String DEFAULT_DECIMAL_FORMAT = "#######.######";
	
	private ExcelUtil()
	{}
	
	/**
	 * Example: 10 px gives 256 * (10 / 7 = 1) = 256, plus UNIT_OFFSET_MAP[10 % 7 = 3] = 109, for a
	 * width of 365.
	 */
	public static int pixelsToWidth(int px)
	{
		int width = ExcelUtil.EXCEL_COLUMN_WIDTH_FACTOR * (px / ExcelUtil.UNIT_OFFSET_LENGTH);
		width += ExcelUtil.UNIT_OFFSET_MAP[(px % ExcelUtil.UNIT_OFFSET_LENGTH)];
		return width;
	}
	
	public static String dateToString(Date date)
	{
		if (date == null)
		{
			return "";
		}
		// Month, day of month and calendar year, e.g. 02142024 for 14 February 2024.
		SimpleDateFormat formatter = new SimpleDateFormat(ExcelUtil.DEFAULT_DATE_FORMAT);
		return ExcelUtil.nullToString(formatter.format(date));
	}
	
	public static String doubleToString(double d)
	{
		// The pattern applies no grouping and allows up to six fraction digits with trailing zeros
		// dropped. Examples: 2.0 gives "2", and 1.23456789 gives "1.234568".
		DecimalFormat formatter = new DecimalFormat(ExcelUtil.DEFAULT_DECIMAL_FORMAT);
		return ExcelUtil.nullToString(formatter.format(d));
	}
	
	public static String nullToString(Object obj)
	{
		return (obj != null) ? obj.toString() : "";
	}
	
	public static int getCellType(HSSFCell cell) throws Exception
	{
		// The string type is also what null, blank and error cells report.
		int cellType = HSSFCell.CELL_TYPE_STRING;
		if (cell != null)
		{
			switch (cell.getCellType())
			{
				case HSSFCell.CELL_TYPE_BLANK:
					break;
				case HSSFCell.CELL_TYPE_BOOLEAN:
					cellType = HSSFCell.CELL_TYPE_BOOLEAN;
					break;
				case HSSFCell.CELL_TYPE_NUMERIC:
					cellType = HSSFCell.CELL_TYPE_NUMERIC;
					break;
				case HSSFCell.CELL_TYPE_STRING:
					cellType = HSSFCell.CELL_TYPE_STRING;
					break;
				case HSSFCell.CELL_TYPE_FORMULA:
					cellType = HSSFCell.CELL_TYPE_FORMULA;
					break;
				case HSSFCell.CELL_TYPE_ERROR:
					break;
				default:
					cellType = HSSFCell.CELL_TYPE_STRING;
					break;
			}
		}
		return cellType;
	}
	
	public static String getCellValue(HSSFCell cell) throws Exception
	{
		return ExcelUtil.getCellValue(cell, false);
	}
	
	public static String getCellValue(HSSFCell cell, boolean isDate) throws Exception
	{
		String cellvalue = "";
		if (cell != null)
		{
			int cellType = cell.getCellType();
			switch (cellType)
			{
				// NONE
				case HSSFCell.CELL_TYPE_BLANK:
					break;
				// numeric value i.e Date or No
				case HSSFCell.CELL_TYPE_NUMERIC:
				{
					if (HSSFDateUtil.isCellDateFormatted(cell))
					{
						cellvalue = ExcelUtil.dateToString(cell.getDateCellValue());
					}
					else
					{
						// isDate makes plain numeric cells read as dates; if that fails, the
						// number text is used instead.
						if (isDate)
						{
							try
							{
								cellvalue = ExcelUtil.dateToString(cell.getDateCellValue());
							} catch (Exception e)
							{
								cellvalue = ExcelUtil.doubleToString(cell.getNumericCellValue());
							}
						}
						else
						{
							cellvalue = ExcelUtil.doubleToString(cell.getNumericCellValue());
						}

					}
					break;
				}
				// string value
				case HSSFCell.CELL_TYPE_STRING:
				{
					cellvalue = ExcelUtil.nullToString(cell.getRichStringCellValue().getString());
					break;
				}
				// formula value
				case HSSFCell.CELL_TYPE_FORMULA:
				{
					// Yields the formula expression, not its computed result.
					cellvalue = ExcelUtil.nullToString(cell.getCellFormula());
					break;
				}
				// boolean value
				case HSSFCell.CELL_TYPE_BOOLEAN:
				{
					cellvalue = ExcelUtil.nullToString(String.valueOf(cell.getBooleanCellValue()));
					break;
				}
				// error i.e No value
				case HSSFCell.CELL_TYPE_ERROR:
					break;
				// default "" value
				default:
					cellvalue = "";
					break;
			}
		}
		return cellvalue;
	}
	
	public static boolean isEmpty(Object obj)
	{
		// String.valueOf turns null into "null", so both a null object and the literal text "null"
		// count as empty.
		String text = String.valueOf(obj);
		return (text == null || text.equals("null") || text.trim().length() == 0);
	}
	
	public static HSSFRow getRow(HSSFSheet sheet, int rowNum)
	{
		HSSFRow row = sheet.getRow(rowNum);
		if (row == null)
		{
			row = sheet.createRow(rowNum);
		}
		return row;
	}
	
	public static HSSFCell getCell(HSSFRow row, int cellNum)
	{
		HSSFCell cell = row.getCell(cellNum);
		if (cell == null)
		{
			cell = row.createCell(cellNum);
		}
		return cell;
	}
	
	public static HSSFCell getCell(HSSFSheet sheet, int rowNum, int cellNum)
	{
		return ExcelUtil.getCell(ExcelUtil.getRow(sheet, rowNum), cellNum);
	}
	
	public static void setCellValue(HSSFCell cell, String cellValue, int cellType, HSSFCellStyle style) throws Exception
	{
		if (cell != null)
		{
			// Blank or whitespace-only values switch the cell to the blank type instead of writing
			// text.
			if (StringUtils.isBlank(cellValue))
			{
				cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
			}
			else
			{
				cell.setCellValue(cellValue);
			}
			// A null style leaves the cell's current style unchanged.
			if (style != null)
			{
				cell.setCellStyle(style);
			}
		}
	}
	
	public static void setCellValue(HSSFCell cell, String cellValue) throws Exception
	{
		ExcelUtil.setCellValue(cell, cellValue, HSSFCell.CELL_TYPE_STRING, null);
	}
	
	public static void setCellValue(HSSFCell cell, String cellValue, HSSFCellStyle style) throws Exception
	{
		ExcelUtil.setCellValue(cell, cellValue, HSSFCell.CELL_TYPE_STRING, style);
	}
}
