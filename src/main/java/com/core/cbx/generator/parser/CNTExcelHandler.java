/*
 * Turns spreadsheet rows into a DOM tree under one shared "resource" root, one child element per
 * workbook, with nested "sheet", tag, "elements" and "element" nodes, and writes each workbook's
 * subtree to its own XML file. A caller must drive it in order: startDocument, then per sheet
 * startSheet, processRow for each row, endTag and endSheet, then endDocument. All methods move or
 * read one cursor node, curNode, plus mode flags set by "#" marker rows. Rows inside attribute or
 * element blocks are checked against a header row, and problems go to a list that each
 * startDocument clears.
 */
package com.core.cbx.generator.parser;

import com.core.cbx.common.util.XmlPrettyPrinter;
import com.core.cbx.generator.ErrorMsg;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.Position;
import com.core.cbx.generator.util.NameSwapSpace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CNTExcelHandler {
	public static final String DUMMY_CONDITION_ANY_4_GENERATOR = "ANY";
	public static final String XML_OUTPUT_FOLDER = "xml";

	private static final Log log = LogFactory.getLog(CNTExcelHandler.class);

	/**
	 * Shared across every workbook passed to this handler; endDocument copies subtrees out but
	 * keeps them here too.
	 */
	private Document doc;
	private Node curNode;
	/**
	 * Mode flags set by marker rows; processRow tests elemStarted before attrStarted, so an open
	 * element block wins.
	 */
	private boolean tagStarted = false;
	private boolean attrStarted = false;
	private boolean elemStarted = false;
	/**
	 * Column names from the first non-marker row of a block, with any "*" stripped; null means the
	 * next row is read as a header.
	 */
	private String[] header = null;
	private Element docNode;
	private final List<Integer> mandatoryFieldIndex = new ArrayList<Integer>();
	private final List<ErrorMsg> errorMessages = new ArrayList<ErrorMsg>();

	public CNTExcelHandler() {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			doc = docBuilder.getDOMImplementation().createDocument(null,
					"resource", null);
		} catch (ParserConfigurationException e) {
			throw new GenerationException("Fail to parse excel ", e);
		}
		curNode = doc.getDocumentElement();
	}

	public Document getDoc() {
		return doc;
	}

	/**
	 * Name is split on the first "_" and first ".": "sales_order.xlsx" gives element "order" with
	 * module "sales", and "order.xlsx" gives element "order" with no module; a "." must follow any
	 * "_".
	 */
	public void startDocument(String fileName) {
		if (fileName.indexOf("_") == -1) {
			String name = fileName
					.substring(0, fileName.indexOf("."));
			docNode = doc.createElement(name);
		} else {
			String module = fileName.substring(0, fileName.indexOf("_"));
			String name = fileName.substring(fileName.indexOf("_") + 1,
					fileName.indexOf("."));
			docNode = doc.createElement(name);
			docNode.setAttribute("module", module);
		}
		docNode.setAttribute("position", fileName);
		curNode.appendChild(docNode);

		curNode = docNode;
		errorMessages.clear();
	}

	public void endDocument() {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document newdoc = docBuilder.getDOMImplementation().createDocument(
					null, null, null);
			// The clone is moved into a fresh document so the subtree in the shared tree stays in
			// place.
			Node el = docNode.cloneNode(true);
			newdoc.adoptNode(el);
			newdoc.appendChild(el);
			File folder = new File(XML_OUTPUT_FOLDER);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// Output goes to xml/<name without last extension>.xml, for example
			// xml/sales_order.xml.
			File xmlFile = new File(folder, StringUtils.substringBeforeLast(
					docNode.getAttribute("position"), ".")
					+ ".xml");
			FileOutputStream outputRDT = new FileOutputStream(xmlFile);
			XmlPrettyPrinter.serialize(newdoc, outputRDT);
		} catch (ParserConfigurationException e) {
			log.warn("Fail to write xml for excel "
					+ docNode.getAttribute("position"), e);
		} catch (FileNotFoundException e) {
			log.warn("Fail to find xml file for excel"
					+ docNode.getAttribute("position"), e);
		}
		// Resetting to the root makes the next workbook a sibling of this one.
		curNode = doc.getDocumentElement();
	}

	public void startSheet(String name) {
		Element sheetNode = doc.createElement("sheet");
		sheetNode.setAttribute("id", name);
		// Position grows as a comma list: "file,sheet", and tags add a 1-based row,
		// "file,sheet,5".
		sheetNode.setAttribute("position", ((Element) curNode)
				.getAttribute("position") + "," + name);

		curNode.appendChild(sheetNode);
		curNode = sheetNode;
	}

	public void endSheet() {
		curNode = curNode.getParentNode();
	}

	protected void startTag(String name, int rowNum) {
		tagStarted = true;
		Element tagNode = doc.createElement(name);
		// (pos: excel, sheet, row)
		tagNode.setAttribute("position", ((Element) curNode)
				.getAttribute("position") + "," + (rowNum + 1));

		curNode.appendChild(tagNode);
		curNode = tagNode;
	}

	/**
	 * Steps to the parent only when a tag is open; the parser calls this once per sheet, so a
	 * sheet without a "##" row leaves the cursor on the sheet.
	 */
	protected void endTag() {
		if (tagStarted) {
			curNode = curNode.getParentNode();
		}
		tagStarted = false;
	}

	protected void startAttributes() {
		attrStarted = true;
	}

	protected void endAttributes() {
		attrStarted = false;
		header = null;
		mandatoryFieldIndex.clear();
	}

	/**
	 * Opens a child of the current tag so later rows become its "element" children until
	 * endElements steps back up.
	 */
	protected void startElements(String name) {
		elemStarted = true;
		Element elemNode = doc.createElement("elements");
		elemNode.setAttribute("id", name);

		curNode.appendChild(elemNode);
		curNode = elemNode;
	}

	protected void endElements() {
		elemStarted = false;

		curNode = curNode.getParentNode();
		// Clearing the header forces the next block to read its own header row.
		header = null;
		mandatoryFieldIndex.clear();
	}

	/**
	 * With size zero or less it reads up to the row's last cell, as for a header; otherwise
	 * exactly size columns, so values line up with header indexes. Missing cells give "". Numeric
	 * non-date cells are switched to string type in the workbook itself, so 12 reads "12" rather
	 * than "12.0", and formulas are replaced by their evaluated result.
	 */
	private String[] getRowData(Row row, int size) {
		String data = "";
		FormulaEvaluator evaluator = row.getSheet().getWorkbook()
				.getCreationHelper().createFormulaEvaluator();
		List<String> dataList = new ArrayList<String>();
		if (size <= 0) {
			int dataNum = row.getLastCellNum();
			for (int i = 0; i < dataNum; i++) {
				Cell cell = row.getCell(i);
				if (cell != null) {
					if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
						if (!DateUtil.isCellDateFormatted(cell))
							 cell.setCellType(Cell.CELL_TYPE_STRING);
					}
					data = evaluator.evaluateInCell(row.getCell(i)).toString().trim();
				}
				dataList.add(data);
				data = "";
			}
		} else {
			for (int i = 0; i < size; i++) {
				Cell cell = row.getCell(i);
				if (cell != null) {
					if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
						if (!DateUtil.isCellDateFormatted(cell))
							 cell.setCellType(Cell.CELL_TYPE_STRING);
					}
					data = evaluator.evaluateInCell(row.getCell(i)).toString().trim();
				}
				dataList.add(data);
				data = "";
			}
		}
		return dataList.toArray(new String[dataList.size()]);
	}

	public void processRow(Row row) {
		if (row.getCell(0) != null && row.getCell(0).toString().startsWith("#")) {
			markHandle(row);
		} else {
			if (elemStarted) {
				if (header == null || header.length == 0) {
					processHeader(getRowData(row, 0));
				} else {
					String[] elemValue = getRowData(row, header.length);
					checkMandatoryField(elemValue, row.getRowNum());
					// An element's position comes from the tag two levels up (element block, then
					// tag) plus this 1-based row.
					Element elem = doc.createElement("element");
					elem.setAttribute("position", ((Element) curNode
							.getParentNode().getParentNode())
							.getAttribute("position")
							+ ","
							+ (row.getRowNum() + 1));
					curNode.appendChild(elem);
					// Columns with an empty header, or one that swaps to empty, are dropped; the
					// rest become child elements named by swapName.
					for (int i = 0; i < header.length; i++) {
						if (StringUtils.isEmpty(header[i])
								|| StringUtils.isEmpty(swapName(header[i]))) {
							continue;
						}
						Element eachElem = doc.createElement(swapName(header[i]));
						eachElem.appendChild(doc.createTextNode(elemValue[i]));
						elem.appendChild(eachElem);
					}
				}

			} else if (attrStarted) {
				// In an attribute block each value row writes attributes onto the current tag, so
				// a later row overwrites the same names.
				if (header == null || header.length == 0) {
					processHeader(getRowData(row, 0));
				} else {
					String[] attrValue = getRowData(row, header.length);
					checkMandatoryField(attrValue, row.getRowNum());
					for (int i = 0; i < header.length; i++) {
						if (StringUtils.isEmpty(header[i])
								|| StringUtils.isEmpty(swapName(header[i]))) {
							continue;
						}
						Attr attr = doc.createAttribute(swapName(header[i]));
						attr.setValue(attrValue[i]);
						((Element)curNode).setAttribute(swapName(header[i]), attrValue[i]);
					}
				}
			} else if (tagStarted && !isBlankRow(row)) {
				String[] location = ((Element) curNode).getAttribute(
						"position").split(",");
				Position position = new Position(location[0], location[1],
						String.valueOf(row.getRowNum() + 1));
				ErrorMsg errorMsg = new ErrorMsg(position,
						"Shouldn't define anything in this position;");
				errorMessages.add(errorMsg);
			}
		}

	}

	/**
	 * "$ANY" becomes "ANY"; spaces become underscores, as "Field Name" to "Field_Name", with the
	 * pair recorded in NameSwapSpace so the original can be looked up.
	 */
	private String swapName(String title) {
		String name = title;
		if ("$ANY".equals(title)) {
			name = DUMMY_CONDITION_ANY_4_GENERATOR;
		} else if (StringUtils.contains(title, " ")) {
			name = StringUtils.replace(title, " ", "_");
			NameSwapSpace.getInstance().add(name, title);
			log.info("swapName from " + title + " to " + name);
		}
		return name;
	}

	private void markHandle(Row row) {
		String cellStr = row.getCell(0).toString();
		// "##" is checked first, so "##Item" closes any open tag and opens tag "Item"; other "#"
		// text that matches no marker is ignored.
		if (cellStr.indexOf("##") == 0) {
			if(tagStarted)
			{
				endTag();
			}
			startTag(cellStr.substring(2),row.getRowNum());
		} else if ((cellStr.startsWith("#begin_attr"))) {
			startAttributes();
		} else if ((cellStr.startsWith("#end_attr"))) {
			endAttributes();
		} else if (cellStr.startsWith("#begin_elem")) {
			String elementName = "default";
			// "#begin_elem:lines" names the block "lines"; without a colon it is "default".
			if (cellStr.contains(":")) {
				elementName = cellStr
						.substring(cellStr.indexOf(":") + 1, cellStr.length());
			}
			startElements(elementName);
		} else if (cellStr.startsWith("#end_elem")) {
			endElements();
		}
	}

	/**
	 * A column is mandatory when its name ends in "*"; the name is cut at the first "*", so
	 * "code*" becomes "code". The passed array is changed in place.
	 */
	public void processHeader(String[] rowData) {
		for (int i = 0; i < rowData.length; i++) {
			if (rowData[i].endsWith("*")) {
				mandatoryFieldIndex.add(i);
				rowData[i] = rowData[i].substring(0, rowData[i].indexOf("*"));
			}
		}
		header = rowData;
	}

	public void checkMandatoryField(String[] rowData, int rowNum) {
		if (mandatoryFieldIndex.size() == 0) {
			return;
		} else {
			for (int index : mandatoryFieldIndex) {
				if (StringUtils.isBlank(rowData[index])) {
					// The parent holds file and sheet: the tag for element blocks, the sheet for
					// attribute blocks.
					String[] location = ((Element) curNode.getParentNode())
							.getAttribute("position").split(",");
					// Builds a cell reference from the column index and 1-based row: index 2 on
					// row 9 gives "C10".
					String cellRef = ((char) (65 + index))
							+ String.valueOf(rowNum + 1);
					Position position = new Position(location[0], location[1],
							cellRef);
					ErrorMsg errorMsg = new ErrorMsg(position,
							"Mandatory attribute missing;");
					errorMessages.add(errorMsg);
				}
			}
		}

	}

	/**
	 * Blank means no row, no physical cells, or every cell empty after trimming.
	 */
	public static boolean isBlankRow(Row row) {
		if (row == null || row.getPhysicalNumberOfCells() == 0)
			return true;

		for (int i = 0; i < row.getLastCellNum(); i++) {
			Cell cell = row.getCell(i);
			if (cell != null && !"".equals(cell.toString().trim())) {
				return false;
			}
		}
		return true;
	}

	public List<ErrorMsg> getErrorMessages() {
		return errorMessages;
	}

	public boolean hasError() {
		return (errorMessages.size() > 0);
	}
}
