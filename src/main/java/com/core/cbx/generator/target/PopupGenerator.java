/*
 * Turns each popup sheet of the resource document into a serialized window definition XML file and
 * a generated composer Java class, then writes one constants class for all popups. process drives
 * the flow: it binds the domain, message and label collectors onto the inherited form generator
 * state, which genTargetPath and the composer writer later read through getDomainId. The shared
 * ConstantCollector singleton is set to popup constants and switched to each sheet in turn, so
 * constants gathered while definitions are built land under the current sheet id.
 * genPopupConstants has to run after the loop, because it renders everything collected and then
 * empties the collector.
 */
package com.core.cbx.generator.target;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.generator.Configuration;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.builder.PopupComposerClassBuilder;
import com.core.cbx.generator.builder.PopupComposerClassModel;
import com.core.cbx.generator.helper.EntityHelper;
import com.core.cbx.generator.target.factory.ComponentDefFactory;
import com.core.cbx.generator.util.ConstantCollector;
import com.core.cbx.generator.util.FreemarkerUtil;
import com.core.cbx.generator.util.LabelCollector;
import com.core.cbx.generator.util.MsgCollector;
import com.core.cbx.generator.util.TargetWriter;
import com.core.cbx.generator.util.XPathUtil;
import com.core.cbx.ui.schema.PopupCustomWinDef;
import com.core.cbx.ui.schema.UiDefinitionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PopupGenerator extends FormGenerator {
    private static final String POPUP_PATH = "/src/main/webapp/WEB-INF/popup/";

    /**
     * %1$s receives the lowercased domain id, so domain "ABC" with a blank target.path gives
     * ./src/main/java/com/core/abc/ui/popup/. For domains other than "/", the composer writer uses
     * this same directory, so a popup's XML and Java files end up side by side.
     */
    private static final String DOMAIN_POPUP_PATH = "/src/main/java/com/core/%1$s/ui/popup/";

    private static final String POPUP_EXPRESSION = "./resource/popup/sheet";

    private static final String TARGET_CONSTANT_PATH = "output" + File.separator + "constant"
            + File.separator + "popup" + File.separator;

    private static final String POPUP_CONSTANT_CLASS_TEMPLATE = "popup_constant_java.ftl";

    private static final String POPUP_CONSTANTS_FILE_NAME = "PopupConstants.java";

    private static final CNTLogger LOGGER = LogFactory.getLogger(PopupGenerator.class);

    @Override
    public void validate(Document resources, MsgCollector messageCollector) {
    }

    @Override
    public String genTargetPath(String popupWinId) {
        // A blank or missing target.path setting falls back to ".", the working directory.
        String targetpath = StringUtils.defaultIfBlank(Configuration.getConfiguration().get(GeneratorConstants.CONFIG_TARGET_PATH), ".");

        String targetFilePath;
        // Domain "/" is the root domain, whose XML goes under the webapp WEB-INF tree. Both
        // branches return a path ending in a slash, so callers append the file name directly.
        if (StringUtils.equalsIgnoreCase(getDomainId(), "/")) {
            targetFilePath = targetpath + POPUP_PATH;
        } else {
            targetFilePath = targetpath + String.format(DOMAIN_POPUP_PATH, getDomainId().toLowerCase());
        }
        return targetFilePath;
    }

    @Override
    public void process(Document resources, MsgCollector messageCollector, Map<String, Object> context) {

        setDomainId(EntityHelper.getDomainId(resources));
        setMessageCollector(messageCollector);
        // The context has to carry the LabelCollector under this key, or the cast fails.
        setLabelCollector((LabelCollector) context.get(GeneratorConstants.PARAM_LABEL_COLLECTOR));
        getLabelCollector().switchModule(GeneratorConstants.MODULE_POPUP);

        ConstantCollector constantCollector = ConstantCollector.getInstance();
        constantCollector.setCurrentType(ConstantCollector.ConstantType.POPUP);

        // Only sheets with an id attribute are processed, and a sheet's window definition is its
        // child element carrying that same id.
        NodeList popupEls = XPathUtil.findNodeList(resources, POPUP_EXPRESSION);
        for (int i = 0; i < popupEls.getLength(); i++) {
            Node popupEl = popupEls.item(i);
            NamedNodeMap attributes = popupEl.getAttributes();
            if (attributes.getNamedItem("id") != null) {
                String popupId = attributes.getNamedItem("id").getTextContent();
                Node popup = XPathUtil.findNode(popupEl, "*[@id=\'" + popupId + "\']");
                // The sheet is switched before the null check, so constants are scoped to this
                // sheet id even when no matching child exists.
                constantCollector.switchSheet(popupId);
                if (popup != null) {
                    // The factory builds the definition from the child element and reports
                    // problems to the message collector. A null result skips both the XML and the
                    // composer for this sheet.
                    PopupCustomWinDef popupWinDef = (PopupCustomWinDef) ComponentDefFactory.getInstance()
                            .createComponentDefinition("PopupCustomWin", popup, messageCollector,
                                    getLabelCollector(), null);
                    if (popupWinDef != null) {
                        writeToTargetFile(popupWinDef);
                        genWinComposerClass(popupWinDef.getId());
                    }
                }
            }
        }
        // This runs once after all sheets, so every popup's constants go into a single class.
        genPopupConstants(constantCollector);
    }

    private void writeToTargetFile(PopupCustomWinDef popupWinDef) {
        String filePath = genTargetPath(popupWinDef.getId());

        // The file name is the definition id plus .xml, inside the directory returned by
        // genTargetPath.
        File file = new File(filePath + popupWinDef.getId() + ".xml");
        try {
            // The definition is serialized with the UI schema's XStream. An IOException becomes a
            // GenerationException that names the absolute path.
            TargetWriter.write(file, UiDefinitionUtil.getXStream().toXML(popupWinDef), true);
        } catch (IOException e) {
            throw new GenerationException("Cannot write popup schema  " + file.getAbsolutePath(), e);
        }
    }

    public void genWinComposerClass(String className) {
        String content = null;
        // The root domain "/" maps to "cbx". Other domain ids reach the model unchanged, not
        // lowercased as they are in the paths.
        String domain = StringUtils.equalsIgnoreCase(getDomainId(), "/") ? "cbx" : getDomainId();
        PopupComposerClassModel popupActionClassModel = new PopupComposerClassModel(className, domain);
        try {
            // Any builder failure, checked or unchecked, is wrapped, so process stops with the
            // popup id in the message.
            content = PopupComposerClassBuilder.getInstance().build(popupActionClassModel);
        } catch (Exception e) {
            throw new GenerationException("Cannot generate popup composer for" + className, e);
        }
        writeFormComposerClassToTargetFile(content, popupActionClassModel);
    }

    private void writeFormComposerClassToTargetFile(String content, PopupComposerClassModel popupActionClassModel) {
        try {
            String fileName = popupActionClassModel.getClassName() + ".java";
            // If target.path is blank, the composer output falls back to the working directory,
            // as genTargetPath does.
            String targetPath = StringUtils.defaultIfBlank(
                    Configuration.getConfiguration().get(GeneratorConstants.CONFIG_TARGET_PATH), ".");
            if (StringUtils.equalsIgnoreCase(getDomainId(), "/")) {
                // No trailing slash is needed here, because the file is joined with new File(dir,
                // name).
                targetPath = targetPath + "/src/main/java/com/core/cbx/ui/popup";
            } else {
                targetPath = targetPath
                        + String.format(DOMAIN_POPUP_PATH, getDomainId().toLowerCase());
            }

            File targetDir = new File(targetPath);
            if (!targetDir.exists()) {
                // forceMkdir also creates missing parent folders and throws IOException if it
                // cannot, which is wrapped below.
                FileUtils.forceMkdir(targetDir);
                LOGGER.info("Folder " + targetDir + " can not be created!");
            }
            File targetFile = new File(targetDir, fileName);
            TargetWriter.write(targetFile, content, false);
        } catch (IOException e) {
            throw new GenerationException("Cannot write form composer for popup", e);
        }
    }

    private void genPopupConstants(ConstantCollector collector) {
        // Nothing is rendered or written when no constants were collected, so an existing
        // PopupConstants.java is left untouched.
        if (MapUtils.isNotEmpty(collector.getAllConstants())) {
            String popupConstantClass = null;

            Map<String, Object> params = new HashMap<String, Object>();
            // The template reads the collected constants as popupConstantMap and the generation
            // time as createDate.
            params.put("popupConstantMap", collector.getAllConstants());
            params.put("createDate", new Date());

            try {
                popupConstantClass = FreemarkerUtil.processTemplateIntoString(
                        POPUP_CONSTANT_CLASS_TEMPLATE, params);
                // This path is relative to the working directory, not to target.path.
                String prodFileName = TARGET_CONSTANT_PATH + POPUP_CONSTANTS_FILE_NAME;
                IOUtil.writeBytesToFile(popupConstantClass.getBytes("UTF-8"), prodFileName);
            } catch (Exception e) {
                throw new GenerationException("Fail to generate constant classes", e);
            }
            // The constants are cleared only after a successful write. Because the collector is a
            // shared singleton, this keeps them out of later output, while a failure throws first
            // and leaves them in place.
            collector.clearAllConstants();
            LOGGER.info("Gen out constants file : " + TARGET_CONSTANT_PATH + POPUP_CONSTANTS_FILE_NAME);
        }
    }
}
