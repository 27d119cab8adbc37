/*
 * Reads each named workbook stream through one shared CNTExcelHandler, so the returned document
 * holds one child per workbook in map iteration order. For each workbook it opens the document
 * node, walks every sheet and every non-empty row, and closes tag, sheet and document in the order
 * the handler needs. Errors found in a workbook are passed to the message collector before the
 * next workbook starts.
 */
package com.core.cbx.generator.parser;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.util.MsgCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Document;

public class CNTExcelParser {

	private static final CNTLogger log = LogFactory.getLogger(CNTExcelParser.class);

	public Document parse(Map<String, InputStream> input,
			MsgCollector messageCollector) {
		CNTExcelHandler excelHandler = new CNTExcelHandler();
		for (Map.Entry<String, InputStream> excel : input.entrySet()) {
			parseDoc(excelHandler, excel.getKey(), excel.getValue());
			// The handler clears its list at each startDocument, so only this workbook's errors
			// are forwarded.
			if (excelHandler.hasError()) {
				for (ErrorMsg error : excelHandler.getErrorMessages()) {
					messageCollector.error(error);
				}
			}
		}
		return excelHandler.getDoc();
	}

	protected void parseDoc(CNTExcelHandler handler, String fileName,
			InputStream is) {
		log.info("Parse excel " + fileName + " to RDT xml");
		try {
			handler.startDocument(fileName);
			Workbook workbook = WorkbookFactory.create(is);
			int sheetNum = workbook.getNumberOfSheets();
			for (int i = 0; i < sheetNum; i++) {
				Sheet sheet = workbook.getSheetAt(i);
				log.debug("Parse " + fileName + " - " + sheet.getSheetName());
				handler.startSheet(sheet.getSheetName());
				int rowNum = sheet.getLastRowNum();
				// process each line
				for (int j = 0; j <= rowNum; j++) {
					Row row = sheet.getRow(j);
					// Missing or cell-less rows are skipped here, so the handler never sees them.
					if (row == null || row.getPhysicalNumberOfCells() == 0) {
						continue;
					}
					log.debug("Parse " + fileName + " - "
							+ sheet.getSheetName() + " - " + row.getRowNum());
					handler.processRow(row);
				}
				// Closing the last open tag before endSheet returns the cursor to the workbook
				// node; without it the next sheet would nest inside a tag.
				handler.endTag();
				handler.endSheet();
			}
			handler.endDocument();
		} catch (InvalidFormatException e) {
			throw new GenerationException("Bad Excel format of " + fileName, e);
		} catch (IOException e) {
			throw new GenerationException("Fail to read Excel file "
					+ fileName, e);
		}
	}

}
