/*
 * Stand-in for the host platform: the assistant platform's document parsers by file type. A corpus
 * entity (one with metadata) takes txt, md, pdf, docx, xlsx, pptx, html and csv; an unknown entity or
 * another type has no parser.
 */
package kd.bos.gptas.kmbase.parser;

import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.api.km.DocParser;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FileParseFactory {
    private static final List<String> TYPES = Arrays.asList("txt", "md", "pdf", "docx", "xlsx", "pptx", "html", "csv");

    public static DocParser getParser(String fileType, String entityNumber) {
        if (MetadataServiceHelper.getDataEntityType(entityNumber) == null || !TYPES.contains(fileType.toLowerCase())) {
            return null;
        }
        return new DocParser(fileType.toLowerCase());
    }
}
