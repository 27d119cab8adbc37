/*
 * Builds one XML resource data tree from a set of Excel workbooks and hands it to a configured
 * list of target generators. execute runs a fixed pipeline. parseExcel picks the workbooks from
 * the configured module and active targets and parses them into one Document. mergeProjSheet folds
 * sheets whose id ends in _override or _extend into their base sheets. generateTarget validates
 * every active target before any target processes the tree, and report writes the collected errors
 * and log messages to a timestamped file. The MsgCollector and LabelCollector are shared by every
 * step, and an error collected during parsing or validation writes the report and then stops the
 * run with GenerationException.
 */
package com.core.cbx.generator;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.XmlPrettyPrinter;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.parser.CNTExcelParser;
import com.core.cbx.generator.target.DataInheritanceProfileGenerator;
import com.core.cbx.generator.target.DataMappingGenerator;
import com.core.cbx.generator.target.EntityGenerator;
import com.core.cbx.generator.target.FormGenerator;
import com.core.cbx.generator.target.Generator;
import com.core.cbx.generator.target.PopupGenerator;
import com.core.cbx.generator.target.ReportingSchemaGenerator;
import com.core.cbx.generator.target.SearchViewGenerator;
import com.core.cbx.generator.target.SecurityGenerator;
import com.core.cbx.generator.target.SystemGenerator;
import com.core.cbx.generator.target.ValidationProfileExporter;
import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.LabelUpdater;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.resource.service.SystemMessageManager;
import com.core.cbx.security.AuthenticationUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CNT app generator.<br>
 * Generate CNT app target file from excel file.
 *
 */
public class CNTGenerator {

    private static final Log log = LogFactory.getLog(CNTGenerator.class);

    /**
     * Read once when the class loads, and getConfiguration reloads builder.properties, so a
     * missing or unreadable file makes class initialisation fail.
     */
    private static final Configuration configuration = Configuration.getConfiguration();

    /** default excel root directory */
    private static final String DEFAULT_EXCEL_DIRECTORY = "excel/";

    /** excel root directory */
    private static final String EXCEL_DIRECTORY;
    static {
        // A missing or whitespace-only excel.directory falls back to excel/. A configured value is
        // used verbatim, so it needs its own trailing separator, because every path below is built
        // by plain string concatenation.
        EXCEL_DIRECTORY = StringUtils.isBlank(configuration.get("excel.directory"))
                ? DEFAULT_EXCEL_DIRECTORY : configuration.get("excel.directory");
    }

    /** system excel file path */
    private static final String SYSTEM_EXCEL_PATH = EXCEL_DIRECTORY + "system.xlsx";

    /** search view excel file path */
    private static final String SEARCH_VIEW_EXCEL_PATH = EXCEL_DIRECTORY + "searchView/searchView.xlsx";

    /** global popup excel file path */
    private static final String GLOBAL_POPUP_EXCEL_PATH = EXCEL_DIRECTORY + "popup/popup.xlsx";

    /** individual module's popup excel file path */
    private static final String MODULE_POPUP_EXCEL_PATH = EXCEL_DIRECTORY + "popup/%1$s_popup.xlsx";

    /** system report path */
    private static final String REPORT_EXCEL_PATH = "report/generation-report_%1$s_%2$s.log";

    /** resource data output temp path, this flat XML is for generators to read */
    private static final String RDT_XML_PATH = "temp/rdt.xml";

    /** the merged resource data tree XML file */
    private static final String MERGED_RDT_XML_PATH = "temp/rdt_merged.xml";

    /** entity excel path */
    private static final String ENTITY_EXCEL_PREFIX = EXCEL_DIRECTORY + "entity/";

    /** entity excel postfix */
    private static final String ENTITY_EXCEL_POSTFIX = "_entity.xlsx";

    /** data inheritance excel path */
    private static final String INHERITANCE_EXCEL_PREFIX = EXCEL_DIRECTORY + "inheritance/";

    /** data mapping rule excel postfix */
    private static final String DMR_EXCEL_POSTFIX = "_dataMappingRule.xlsx";

    /** data inheritance profile excel postfix */
    private static final String DIP_EXCEL_POSTFIX = "_dataInheritanceProfile.xlsx";

    /** form excel path */
    private static final String FORM_EXCEL_PREFIX = EXCEL_DIRECTORY + "form/";

    /** form excel postfix */
    private static final String FORM_EXCEL_POSTFIX = "_form.xlsx";

    /** security excel path */
    private static final String SECURITY_EXCEL_PREFIX = EXCEL_DIRECTORY + "security/";

    /** security excel postfix */
    private static final String SECURITY_EXCEL_POSTFIX = "_security.xlsx";

    /** override postfix */
    private static final String OVERRIDE_POSTFIX = "_override";

    /** extend postfix */
    private static final String EXTEND_POSTFIX = "_extend";

    /** view excel path */
    private static final String VIEW_EXCEL_PREFIX = EXCEL_DIRECTORY + "searchView/";

    /** view excel postfix */
    private static final String VIEW_EXCEL_POSTFIX = "_view.xlsx";

    /** validation excel directory */
    private static final String VALIDATION_EXCEL_DIR = EXCEL_DIRECTORY + "validation/";

    /** validation excel postfix */
    private static final String VALIDATION_EXCEL_POSTFIX = "_validation.xlsx";

    /** message collector */
    private final MsgCollector messageCollector;

    /** excel parser */
    private final CNTExcelParser parser;

    /** Generators Map */
    private final Map<String, Generator> generators;

    /** active output targets : configured in the properties file */
    private final List<String> activeTargets;

    /** the label collector */
    private final LabelCollector labelCollector;

    /**
     * constructor.
     */
    public CNTGenerator() {
        // Starts logging, data services, messages and cache before the collectors and generators
        // are built. A DataException there aborts construction with GenerationException, while
        // failures in the later steps are only logged.
        preInitialize();
        this.messageCollector = new MsgCollector();
        this.labelCollector = new LabelCollector();
        this.parser = new CNTExcelParser();
        // The keys are the names accepted in the comma-separated target property; a name with no
        // entry here makes validateTarget stop the run.
        this.generators = new HashMap<String, Generator>();
        this.generators.put(GeneratorConstants.TARGET_ENTITY, new EntityGenerator());
        this.generators.put(GeneratorConstants.TARGET_FORM, new FormGenerator());
        this.generators.put(GeneratorConstants.TARGET_SEARCH_VIEW, new SearchViewGenerator());
        this.generators.put(GeneratorConstants.TARGET_SECURITY, new SecurityGenerator());
        this.generators.put(GeneratorConstants.TARGET_SYSTEM, new SystemGenerator());
        this.generators.put(GeneratorConstants.TARGET_POPUP, new PopupGenerator());
        this.generators.put(GeneratorConstants.TARGET_DATA_MAPPING_RULE, new DataMappingGenerator());
        this.generators.put(GeneratorConstants.TARGET_DATA_INHERITANCE_PROFILE, new DataInheritanceProfileGenerator());
        this.generators.put(GeneratorConstants.TARGET_REPORTING_SCHEMA,new ReportingSchemaGenerator());
        this.generators.put(GeneratorConstants.TARGET_VALIDATION, new ValidationGenerator());
        this.generators.put(GeneratorConstants.TARGET_EXPORT_VALIDATION_PROFILE, new ValidationProfileExporter());
        // The list is split on commas without trimming. For example, target=entity,form gives
        // [entity, form], but "entity, form" gives a second name of " form", which matches no
        // generator key.
        String targets = configuration.get("target");
        if (StringUtils.isNotBlank(targets)) {
            // Arrays.asList gives a fixed-size list, and activeTargets is only read afterwards,
            // through contains and iteration.
            this.activeTargets = Arrays.asList(StringUtils.split(targets, ","));
        } else {
            // With no target property nothing is validated or generated, and only the label step
            // runs.
            this.activeTargets = new ArrayList<String>();
        }
    }

    /**
     * execute.
     */
    public void execute() {
        // The order matters. Merging works on the parsed tree, generation works on the merged
        // tree, and report runs last so it holds messages from every step. A failure in any step
        // throws and skips the steps after it.
        Document resources = parseExcel();
        mergeProjSheet(resources);
        generateTarget(resources);
        report();
    }

    /**
     * parse Excel files.<br>
     * Read multiple excel files to a RDT (Resource-Data-Tree).
     *
     * @return the generated Document
     */
    private Document parseExcel() {
        // Maps each workbook's file name to its open stream; this map is the parser's only input.
        Map<String, InputStream> input = new HashMap<String, InputStream>();
        String moduleId = configuration.get(GeneratorConstants.CONFIG_MODULE);
        // system.xlsx must exist
        List<File> fileList = new ArrayList<File>();
        // system.xlsx is added without an existence check, so a missing file ends the run through
        // the FileNotFoundException handler below.
        fileList.add(new File(SYSTEM_EXCEL_PATH));

        // With a module id, per-module workbooks are picked; without one, only the global popup
        // and search view workbooks are added. A module file that is absent is skipped without any
        // message.
        if (StringUtils.isNotBlank(moduleId)) {
            //validation excel
            if (activeTargets.contains(GeneratorConstants.TARGET_VALIDATION)) {
                // Validation workbooks are read only when the validation target is active. For
                // module all this is every *_validation.xlsx in the validation folder.
                List<File> excels = loadValidationFiles(moduleId);
                fileList.addAll(excels);
            }
            // -- POPUP FILE
            // '{moduleId}_popup.xlsx' under the popup folder
            File file = new File(String.format(MODULE_POPUP_EXCEL_PATH, moduleId));
            // For module order under the default directory this checks
            // excel/popup/order_popup.xlsx.
            if (file.exists()) {
                fileList.add(file);
            }
            // -- ENTITY FILE
            // '{moduleId}_entity.xlsx' under the entity folder
            file = new File(ENTITY_EXCEL_PREFIX + moduleId + ENTITY_EXCEL_POSTFIX);
            // For example, module order checks excel/entity/order_entity.xlsx.
            if (file.exists()) {
                fileList.add(file);
            }

            file = new File(FORM_EXCEL_PREFIX + moduleId + FORM_EXCEL_POSTFIX);
            if (file.exists()) {
                fileList.add(file);
            }

            // Data mapping rule and data inheritance profile workbooks share the inheritance
            // folder and differ only by postfix.
            file = new File(INHERITANCE_EXCEL_PREFIX + moduleId + DMR_EXCEL_POSTFIX);
            if (file.exists()) {
                fileList.add(file);
            }

            file = new File(INHERITANCE_EXCEL_PREFIX + moduleId + DIP_EXCEL_POSTFIX);
            if (file.exists()) {
                fileList.add(file);
            }

            // The module's view workbook lives in the searchView folder beside the global
            // searchView.xlsx.
            file = new File(VIEW_EXCEL_PREFIX + moduleId + VIEW_EXCEL_POSTFIX);
            if (file.exists()) {
                fileList.add(file);
            }

        } else {
            // -- POPUP FILE
            // global popup.xlsx, if module is empty
            File file = new File(GLOBAL_POPUP_EXCEL_PATH);
            // The global popup workbook is read only when no module is set.
            if (file.exists()) {
                fileList.add(file);
            }

            // searchView.xlsx, if module is empty
            file = new File(SEARCH_VIEW_EXCEL_PATH);
            // The global search view workbook is read only when no module is set.
            if (file.exists()) {
                fileList.add(file);
            }
        }

        // -- SYSTEM SECURITY FILE
        File securityFile = new File(SECURITY_EXCEL_PREFIX + "system"
                + SECURITY_EXCEL_POSTFIX);
        // 'system_security.xlsx' system security
        if (securityFile.exists()) {
            // system_security.xlsx is picked whether or not a module is set.
            fileList.add(securityFile);
        }

        // '{moduleId}_form_security.xlsx' form security
        // '{moduleId}_entity_security.xlsx' entity security
        // '{moduleId}_view_security.xlsx' view security
        String[] objTypes = {"form", "entity", "view"};
        // This loop also runs when no module is set, building each name from the module value as
        // it stands.
        for (int i = 0; i < objTypes.length; i++) {
            securityFile = new File(SECURITY_EXCEL_PREFIX + moduleId + "_" + objTypes[i] + SECURITY_EXCEL_POSTFIX);
            if (securityFile.exists()) {
                fileList.add(securityFile);
            }
        }

        for (File excel: fileList) {
            try {
                log.info("Read excel file : " + excel.getAbsolutePath());
                // The streams are opened here and handed to the parser; nothing in this class
                // closes them.
                input.put(excel.getName(), new FileInputStream(excel));
            } catch (FileNotFoundException e) {
                // This is reachable only for system.xlsx and the per-module validation file, since
                // every other file was checked with exists before it was added.
                handleErr("Missing Excel file " + excel.getAbsolutePath());
            }
        }

        // Parser problems are recorded in messageCollector rather than thrown, which is why the
        // collector is checked right after this call.
        Document doc = parser.parse(input, this.messageCollector);

        // The report is written before throwing, so the parse errors can be read from the report
        // file.
        if (messageCollector.hasErrMsg()) {
            report();
            handleErr(GenerationException.VALIDATION_ERR_MSG);
        }

        // Outside release mode the parsed tree is also written to temp/rdt.xml. The mode comes
        // from the mode property and is compared case-insensitively.
        if (!configuration.isReleaseMode()) {
            // output the combined RDT temp XML file
            try {
                File rdt = new File(RDT_XML_PATH);
                // The temp folder is created on first use. If mkdirs returns false, the run
                // aborts.
                if (!rdt.getParentFile().exists()) {
                    boolean success = rdt.getParentFile().mkdirs();
                    if (!success) {
                        handleErr("Fail to create RDT directory : " + rdt.getParentFile());
                    }
                }
                FileOutputStream outputRDT = new FileOutputStream(rdt);
                XmlPrettyPrinter.serialize(doc, outputRDT);
            } catch (FileNotFoundException e) {
                handleErr("Fail to create RDT temp file!", e);
            }
        }

        return doc;
    }

    /**
     * generate target files.
     *
     * @param resources the resource Document
     */
    private void generateTarget(Document resources) {
        // Every active target is validated against the whole tree before any generator processes
        // it, so a validation error stops the run before any target is generated.
        validateTarget(resources);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put(GeneratorConstants.PARAM_LABEL_COLLECTOR, this.labelCollector);
        // Targets run in the order they are listed in the target property. They all receive the
        // same Document, collector and context map, and that map carries the shared
        // labelCollector.
        for (String target : this.activeTargets) {
            Generator gen = this.generators.get(target);
            if (gen != null) {
                log.info("Generate target: " + target);
                gen.process(resources, this.messageCollector, context);
            }
        }

        // generate the resource file
        generateLabels();
    }

    /**
     * generate the message properties file.
     */
    private void generateLabels() {
        try {
            // Called once after all targets have run, even when the target list is empty, so a run
            // that completes always ends with the label update.
            LabelUpdater.update(this.messageCollector, this.labelCollector);
        } catch (IOException e) {
            handleErr(GenerationException.MSG_GEN_LABEL_FAIL, e);
        }
    }

    /**
     * validate all targets.
     *
     * @param resources the resources Document
     */
    private void validateTarget(Document resources) {
        // A name with no generator throws at once, before the targets after it are validated.
        // Messages from the valid generators accumulate in the shared collector.
        for (String target : this.activeTargets) {
            Generator gen = this.generators.get(target);
            if (gen == null) {
                handleErr(GenerationException.MSG_MISS_GENERATOR + target);
            } else {
                log.info("Validate target: " + target);
                gen.validate(resources, this.messageCollector);
            }
        }

        // Validation errors from all targets are written together into one report before the run
        // stops.
        if (messageCollector.hasErrMsg()) {
            report();
            handleErr(GenerationException.VALIDATION_ERR_MSG);
        }
    }

    /**
     * generate log report file.
     */
    private void report() {
        BufferedWriter report = null;
        try {
            // The module id and a timestamp formatted by DateTime fill the file name. For example,
            // module order gives report/generation-report_order_<timestamp>.log, and with no
            // module set String.format writes null.
            String moduleId = configuration.get(GeneratorConstants.CONFIG_MODULE);
            File reportFile = new File(String.format(REPORT_EXCEL_PATH, moduleId,
                    DateTime.now().format(GeneratorConstants.TIMESTAMP_FORMAT)));
            if (!reportFile.getParentFile().exists()) {
                boolean success = reportFile.getParentFile().mkdirs();
                if (!success) {
                    handleErr("Fail to create generation report directory : " + reportFile.getParentFile());
                }
            }
            // FileWriter starts a new file; the timestamp in the name keeps separate runs apart.
            report = new BufferedWriter(new FileWriter(reportFile));

            // Errors are written first, in their own block; plain log messages follow in a second
            // block.
            if (messageCollector.hasErrMsg()) {
                report.write(";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;\n");
                report.write(";                                                                 ;\n");
                report.write(";                     Error Message                               ;\n");
                report.write(";                                                                 ;\n");
                report.write(";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;\n");
                report.newLine();
                for (ErrorMsg errMsg : messageCollector.getErrors()) {

                    // The position is optional. When present, the Excel file, worksheet and cell
                    // reference prefix the message; otherwise only the message is written.
                    if (errMsg.getPosition() != null) {
                        report.write("[" + errMsg.getPosition().getExcel() + ", "
                                + errMsg.getPosition().getWorksheet() + ", "
                                + errMsg.getPosition().getCellRef() + "] - ");
                    }
                    // Each entry is followed by "\n" and then newLine, which leaves a blank line
                    // between entries.
                    report.write(errMsg.getMsg() + "\n");
                    report.newLine();
                }
            }

            // This block is written only when messages were collected, so a run with no errors and
            // no messages produces an empty report file.
            if (messageCollector.getMessages().size() > 0)
            {
                report.newLine();
                report.newLine();
                report.write(";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;\n");
                report.write(";                                                                 ;\n");
                report.write(";                     Log Message                                 ;\n");
                report.write(";                                                                 ;\n");
                report.write(";;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;\n");
                report.newLine();
                for (String logMessage : messageCollector.getMessages()) {
                    report.write(logMessage + "\n");
                    report.newLine();
                }

            }
            // Closing the writer flushes the buffered text into the file.
            report.close();
        } catch (IOException e) {
            // report is also called on the error paths, so a failure here throws this message
            // instead of the error that triggered the report.
            handleErr("Fail to create the Report file!", e);
        } finally {
            IOUtils.closeQuietly(report);
        }
    }

    /**
     * merge excel project sheet.
     *
     * @param resources the resources Document
     */
    private void mergeProjSheet(Document resources) {
        log.info("Merging worksheets ... ");
        try {
            // Each sheet is classified by its id suffix. An id ending in _override replaces its
            // base sheet, and one ending in _extend is merged into it.
            NodeList sheetList = XPathUtil.findNodeList(resources, "//sheet");
            for (int i = 0; i < sheetList.getLength(); i++) {
                String sheetName = ((Element) sheetList.item(i)).getAttribute("id");
                //override
                if (sheetName.endsWith(OVERRIDE_POSTFIX)) {
                    // For example, sheet id field_override replaces the sibling sheet field and
                    // then takes the id field.
                    mergeProjOverride(resources, sheetList.item(i), sheetName);
                }

                //extend
                if (sheetName.endsWith(EXTEND_POSTFIX)) {
                    // For example, field_extend adds its tabs and elements to the sibling sheet
                    // field and is then removed.
                    mergeProjExtend(resources, sheetList.item(i), sheetName);
                }
            }

        } catch (XPathExpressionException e) {
            handleErr("Fail to merge Excel!!", e);
        }

        // The merged tree goes to temp/rdt_merged.xml outside release mode. The temp folder
        // already exists here, because parseExcel created it in the same mode.
        if (!configuration.isReleaseMode()) {
            // output the merged RDT temp XML file
            try {
                FileOutputStream outputRDT = new FileOutputStream(new File(MERGED_RDT_XML_PATH));
                XmlPrettyPrinter.serialize(resources, outputRDT);
            } catch (FileNotFoundException e) {
                handleErr("Fail to create RDT merged temp file!", e);
            }
        }
    }

    /**
     * Removes the base sheet from the override sheet's parent and gives the override sheet the
     * base id, so the generators see a single sheet with that id. The base name is the text before
     * the first _override; for example, a_override_override gives a. The base sheet is looked up
     * only among the override sheet's siblings, so both sheets must share the same parent.
     */
    private void mergeProjOverride(Document resources, Node overrideSheet, String sheetName)
            throws XPathExpressionException {
        String oldSheetName = sheetName.substring(0, sheetName.indexOf(OVERRIDE_POSTFIX));
        Node oldSheet = XPathUtil.findNode(overrideSheet.getParentNode(),
                "sheet[@id='" + oldSheetName + "']");
        if (oldSheet == null) {
            handleErr("Missing sheet " + oldSheetName + " for the sheet " + sheetName);
        }
        oldSheet.getParentNode().removeChild(oldSheet);
        ((Element) overrideSheet).setAttribute("id", oldSheetName);
    }

    /**
     * Merges an extension sheet into its sibling base sheet tab by tab, then removes the extension
     * sheet. A tab whose node name is absent from the base sheet is moved over whole. For a tab
     * present in both, an elements node with a matching id has its children appended to the base
     * elements, and an unmatched elements node is moved over whole.
     */
    private void mergeProjExtend(Document resources, Node extSheet, String sheetName)
            throws XPathExpressionException {
        // The base name is the text before the first _extend; for example, field_extend gives
        // field.
        String oldSheetName = sheetName.substring(0, sheetName.indexOf(EXTEND_POSTFIX));
        NodeList extTabs = extSheet.getChildNodes();
        for (int i = 0; i < extTabs.getLength(); i++) {
            String oldTabName = extTabs.item(i).getNodeName();
            String oldTabPath = "sheet[@id='" + oldSheetName + "']/" + oldTabName;
            // Looks up, inside the base sheet, the tab with the same node name as this extension
            // tab.
            Node mergeTab = XPathUtil.findNode(extSheet.getParentNode(), oldTabPath);
            if (mergeTab == null) {
                Node mergeSheet = XPathUtil.findNode(extSheet.getParentNode(),
                        "sheet[@id='" + oldSheetName + "']");
                mergeSheet.appendChild(extTabs.item(i));
                // appendChild moves the node out of extSheet, and the live child list shrinks with
                // it. Stepping the index back makes the loop visit the node that moved into this
                // slot.
                i--;
            } else {
                NodeList extElements = extTabs.item(i).getChildNodes();
                for (int j = 0; j < extElements.getLength(); j++) {
                    // Every child of an extension tab is cast to Element, so a tab must hold only
                    // element children and no whitespace text nodes.
                    String oldElementId = ((Element) extElements.item(j)).getAttribute("id");
                    String xpath = ("elements[@id='" + oldElementId + "']");
                    Node mergeElements = XPathUtil.findNode(mergeTab, xpath);
                    // no matching elements: move the whole node
                    if (mergeElements == null) {
                        mergeTab.appendChild(extElements.item(j));
                        // As with tabs, the moved node leaves the live list, so the index steps
                        // back.
                        j--;
                    } else {
                        // matching elements: move its children over
                        while (extElements.item(j).hasChildNodes()) {
                            // Appending the first child moves it away, so the loop ends once the
                            // extension elements node is empty. The emptied node stays in the tab
                            // and is discarded along with the extension sheet below.
                            mergeElements.appendChild(extElements.item(j).getFirstChild());
                        }
                    }
                }
            }
        }
        // After every move, only the base sheet remains with that content for the generators.
        extSheet.getParentNode().removeChild(extSheet);
    }

    /**
     * throw generation exception.
     *
     * @param errMsg the error message
     */
    private void handleErr(String errMsg) {
        // Every failure path ends here, so a handleErr call stops the current step and the whole
        // execute run.
        throw new GenerationException(errMsg);
    }

    /**
     * throw generation exception.
     *
     * @param errMsg the error message
     */
    private void handleErr(String errMsg, Throwable cause) {
        throw new GenerationException(errMsg, cause);
    }

    /**
     * Load validation data.
     *
     * @param moduleId
     *            the module id
     * @return a list of validation Excels
     */
    private List<File> loadValidationFiles(String moduleId) {
        List<File> excels = new ArrayList<File>();

        // The module id all selects every file whose name ends in _validation.xlsx, matched
        // case-insensitively. Any other id names exactly one file, and that file's existence is
        // not checked here.
        if (StringUtils.equals(moduleId, GeneratorConstants.MODULE_ALL)) {
            File dir = new File(VALIDATION_EXCEL_DIR);
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return StringUtils.endsWithIgnoreCase(file.getName(), VALIDATION_EXCEL_POSTFIX);
                }
            });

            // Arrays.asList gives a fixed-size list; the caller only copies from it with addAll.
            // A missing folder lists null and, like an empty one, gives no file.
            if (files != null) {
                excels = Arrays.asList(files);
            }
        } else {
            File excel = new File(VALIDATION_EXCEL_DIR + moduleId + VALIDATION_EXCEL_POSTFIX);
            excels.add(excel);
        }

        return excels;
    }

    /**
     * Initialize logging, data services, system messages, configuration and cache
     * before generation.
     */
    public static void preInitialize() {
        //Start data services and cache
        try {
            // Logging, data access, entity definitions and the system login run in this order. A
            // DataException from any of them becomes GenerationException.
            com.core.cbx.common.logging.LogFactory.getInstance().init(null);
            DaoFactory.getInstance().init(Configuration.getConfiguration().getProperties());
            EntityDefManager.getInstance().init();
            AuthenticationUtil.systemTempLogin();
        } catch (DataException e) {
            throw new GenerationException("Fail to init DaoFactory.");
        }

        try {
            // Failures in message, system configuration, second logging and cache setup are only
            // logged, so generation goes on without them.
            SystemMessageManager.getInstance().miniInit();
            SystemMessageManager.getInstance().init();
            SystemConfigManager.getInstance().init();
            com.core.cbx.logging.LogFactory.getInstance().init(null);
            GenericCacheManager.getInstance().init(null);
        } catch (Exception e) {
            log.info("preInitialize: ", e);
        }
    }
}
