/* Stand-in for the host platform: the assistant platform's parser of one document type. */
package kd.bos.gptas.api.km;

public class DocParser {
    private final String fileType;

    public DocParser(String fileType) {
        this.fileType = fileType;
    }

    public String getFileType() {
        return fileType;
    }
}
