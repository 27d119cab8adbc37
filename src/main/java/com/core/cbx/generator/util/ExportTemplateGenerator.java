/*
 * Builds Excel export templates for views from the command line. main reads eight positional
 * arguments into static fields. It then resolves either one view by name or every view returned by
 * a domain query. For each view it copies the template workbook to outputPath/<view name>.xls and
 * rewrites the first sheet with title, header, loop and data placeholder cells. All settings live
 * in static fields shared by main, the helpers and the instance setters, so they must be set
 * before generateExportExcel runs.
 */
package com.core.cbx.generator.util;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.generator.CNTGenerator;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExportTemplateGenerator {
	
	/**
	 * Constants for pixel2WidthUnits: each full group of UNIT_OFFSET_LENGTH pixels adds
	 * EXCEL_COLUMN_WIDTH_FACTOR units, and the remaining pixels index UNIT_OFFSET_MAP, which
	 * therefore needs exactly UNIT_OFFSET_LENGTH entries.
	 */
	public final static short EXCEL_COLUMN_WIDTH_FACTOR = 256;
	public final static int   UNIT_OFFSET_LENGTH = 7;
	public final static int[] UNIT_OFFSET_MAP = new int[] {0, 36, 73, 109, 146, 182, 219};
	private static final CNTLogger LOGGER = LogFactory.getLogger(ExportTemplateGenerator.class);
	
	/**
	 * Mapper statement run by getDynamicEntities, with the domain id bound under the DOMAIN_ID
	 * key.
	 */
	private static final String QUERY_ID = "com.core.cbx.system.data.mapper.ViewMapper.listAllViewDefinition";
	private static final String DOMAIN_ID = "domainId";
	private Configuration configuration;
	private static String domainId;
	private static String viewId;
	private static String template;
	private static String outputPath;
	private static String locale;
	private static String dataRow;
	
	private static String titleRow;
	private static String titleCol;

	
	/**
	 * Arguments in order are domain id, view id or "all", locale, template path, output folder,
	 * title row, title column and data row. Fewer than eight throws before the try, so that case
	 * ends without System.exit. The finally block exits with -1 on any exception or a null view
	 * id, and with 0 only after success.
	 */
	public static void main(String[] args) {
		domainId = args[0];
		viewId = args[1];
		locale = args[2];
		template = args[3];
		outputPath = args[4];
		titleRow = args[5];
		titleCol = args[6];
		dataRow = args[7];
		preInitialize();
		int status = -1;
		try {
			List<ViewColumn> cols = null;
			List<String> viewNames = new ArrayList<String>();
			if(viewId == null){
				return;
			}
			
			// In "all" mode each entity id from the domain query is used as a view definition id,
			// and the file is named after the view's name. One failing view stops the loop, so
			// earlier views keep their files and later ones are not generated.
			if(viewId.equalsIgnoreCase("all")){
				List<DynamicEntity> dynamicEntities = getDynamicEntities();
				for(DynamicEntity entity:dynamicEntities) {
					String entityId = entity.getId();
					ViewDefinition viewDef = ViewModel.getViewDefinitionById(entityId);
					cols = viewDef.getColumns();
					generateExportExcel(cols, viewDef.getName());
					viewNames.add(viewDef.getName());
				}
				LOGGER.info("==============================================================================================");
				LOGGER.info("The follow views will be generated as corresponding View Export Template!");
				for(String viewName:viewNames){
					LOGGER.info(viewName);
				}
				LOGGER.info("==============================================================================================");
			}else {
				cols = getViewData();
				generateExportExcel(cols, viewId);
				LOGGER.info(viewId + " have been generated as View Export Template");
			} 
			status = 0;
		} catch(Exception e) {
			LOGGER.error("Exception:","Exception in ExportTemplateGenerator.java",e);
			return;
		}finally {
			LOGGER.info("Generation End ! ");
			System.exit(status);
		}
	}
	
	protected static void preInitialize() {
		CNTGenerator.preInitialize();
		
	}

	
	public String getDomainId() {
		return domainId;
	}

	/**
	 * The setters write static fields, so a value set through any instance is seen by main, the
	 * static helpers and every other instance; configuration is the only per-instance field.
	 */
	public void setDomainId(String domainId) {
		ExportTemplateGenerator.domainId = domainId;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		ExportTemplateGenerator.viewId = viewId;
	}

	
	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		ExportTemplateGenerator.template = template;
	}

	
	public String getOutputPath() {
		return outputPath;
	}
	
	public void setOutputPath(String outputPath) {
		ExportTemplateGenerator.outputPath = outputPath;
	}
	
	public String getLocale() {
		return locale;
	}
	
	public void setLocale(String locale) {
		ExportTemplateGenerator.locale = locale;
	}
	
	public String getDataRow() {
		return dataRow;
	}

	public void setDataRow(String dataRow) {
		ExportTemplateGenerator.dataRow = dataRow;
	}
	
	public void setTitleRow(String row) {
		ExportTemplateGenerator.titleRow = row;
	}
	
	public void setTitleCol(String col) {
		ExportTemplateGenerator.titleCol = col;
	}


	/**
	 * Throws GenerationException when no view has the trimmed name, before any file is written.
	 */
	protected static List<ViewColumn> getViewData() {
		List<ViewColumn> viewCols = null;
		try {
			// Trimming writes back to the static viewId, so main then passes the trimmed name to
			// generateExportExcel for the file name and log line.
			viewId = viewId.trim();
			ViewDefinition viewDef = ViewModel.getViewDefinitionByName(viewId);
			if (viewDef != null) {
				viewCols = viewDef.getColumns();
			} else {
				throw new GenerationException("Fail to find view definition.");
			}
		} catch(ActionException e) {
			// An ActionException from the lookup is reported the same way as a view that was not
			// found.
			throw new GenerationException("Fail to find view definition.");
		}
		return viewCols;
	}
	
	/**
	 * Runs the view-definition query for the static domainId. A DataException is rethrown as
	 * ActionException carrying the same id and the cause, which main logs before exiting with
	 * status -1.
	 */
	protected static List<DynamicEntity> getDynamicEntities() throws ActionException {
		List<DynamicEntity> dynamicEntities = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(DOMAIN_ID, domainId);
		try {
			dynamicEntities = DynamicEntityModel.findByQuery(QUERY_ID, params);
		} catch(DataException e) {
		 	throw new ActionException(e.getId(), "Failed to get the DynamicEntity", e);
		}
		return dynamicEntities;
	}

	
	
	/**
	 * Converts pixels to sheet width units: 100 px gives 256 * (100 / 7 = 14) = 3584, plus
	 * UNIT_OFFSET_MAP[100 % 7 = 2] = 73, so 3657. From 896 px the product reaches 32768, outside
	 * the short range, and the cast wraps to a negative value.
	 */
	private static short pixel2WidthUnits(int pxs) {
        short widthUnits = (short)(EXCEL_COLUMN_WIDTH_FACTOR * (pxs / UNIT_OFFSET_LENGTH));
        widthUnits += UNIT_OFFSET_MAP[(pxs % UNIT_OFFSET_LENGTH)];
        return widthUnits;
    }
	
	/**
	 * Reads the number before "px", so "120px" gives 120. Null, empty, no "px" or a leading "px"
	 * fall back to 100. A non-integer prefix such as "12.5px" throws NumberFormatException.
	 */
	private static int extractWidth(String ptStr) {
		int w = 100;
		if (ptStr != null && ptStr.length() > 0) {
			int pos = ptStr.indexOf("px");
			if (pos > 0) {
				String s = ptStr.substring(0, pos);
				w = Integer.parseInt(s);
			}
		}
		return w;
	}

	/**
	 * Copies the template over any existing file of the same name, then edits that copy's first
	 * sheet in place. FileNotFoundException and other IO errors are rethrown as
	 * GenerationException with a fixed message.
	 */
	private static void generateExportExcel(List<ViewColumn> cols, String viewId) throws Exception {

		String targetFile = outputPath + "/" + viewId + ".xls";
		HSSFWorkbook wb = null;
		HSSFCellStyle cellStyle = null;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			File srcFile = new File(template);
			File destFile = new File(targetFile);
			FileUtils.copyFile(srcFile, destFile);
			srcFile = null;
			in = new FileInputStream(targetFile);

			if (in != null) {
				wb = new HSSFWorkbook(in);
				in.close();
				in = null;
				destFile = null;
				
				//use the first sheet from the spreadsheet as the base of generated excel
				HSSFSheet sh = wb.getSheetAt(0);
				HSSFRow row = null;
				HSSFCell cell = null;

				//set view Title
				int nRow = 0, nCol = 0;
				// Title coordinates are parsed only here, so a non-numeric titleRow or titleCol
				// fails after the copy already exists. The placeholder reuses the cell's own style
				// to keep the template's formatting.
				nRow = Integer.parseInt(titleRow);
				nCol = Integer.parseInt(titleCol);
				row = ExcelUtil.getRow(sh, nRow);
				cell = ExcelUtil.getCell(row, nCol);
				cellStyle = cell.getCellStyle();
				ExcelUtil.setCellValue(cell, "${viewTitle}", cellStyle);
								
				//Header
				nRow = Integer.parseInt(dataRow);
				row = ExcelUtil.getRow(sh, nRow);
				for (int i = 0; i < cols.size(); i++) {
					int w = pixel2WidthUnits((short) extractWidth(cols.get(i).getColumnWidth()));
					LOGGER.info("w = " + w);
					// set column width fit content
					sh.setColumnWidth(i, w);
					cell = ExcelUtil.getCell(row, i);
					// Every header cell takes the style of the first header cell, so the
					// template's formatting of column 0 spreads across the whole header.
					if (i == 0) {
						cellStyle = cell.getCellStyle();
					}
					
					String str = "${headers." + cols.get(i).getFieldId() + "}";
					ExcelUtil.setCellValue(cell, str, cellStyle);
				}

				//begin of foreach
				nRow++;
				row = ExcelUtil.getRow(sh, nRow);
				cell = ExcelUtil.getCell(row, 0);
				// This style, from column 0 of the loop row, is reused for all data cells and for
				// the closing tag.
				cellStyle = cell.getCellStyle();
				ExcelUtil.setCellValue(cell, "<jx:forEach items=\"${resultList}\" var=\"rec\">", cellStyle);

				//data
				nRow++;
				row = ExcelUtil.getRow(sh, nRow);
				for (int i = 0; i < cols.size(); i++) {
					cell = ExcelUtil.getCell(row, i);
					if (cell != null) {
						ExcelUtil.setCellValue(cell, "${rec." + cols.get(i).getFieldId() + "}", cellStyle);
					}
				}
				
				//end of foreach
				nRow++;
				row = ExcelUtil.getRow(sh, nRow);
				cell = ExcelUtil.getCell(row, 0);
				ExcelUtil.setCellValue(cell, "</jx:forEach>", cellStyle);
				
				//save the file
				out = new FileOutputStream(targetFile);
				// Writing to targetFile replaces the copied template with the edited workbook.
				// After an exception, the finally block closes whichever stream is still open.
				wb.write(out);
				wb = null;
				out.close();
				out = null;
			}
		} catch (FileNotFoundException e) {
			throw new GenerationException("File not found.");
		} catch (IOException e) {
			throw new GenerationException("IO Error.");
		}finally {
			IOUtils.closeQuietly(in);	// close Input stream, Output stream quietly
			IOUtils.closeQuietly(out);
		}
	}
}
