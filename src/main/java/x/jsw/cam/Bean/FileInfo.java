/*
 * Holds a file name and a size string, set through either of two constructors or the name and size
 * setters.
 */
package x.jsw.cam.Bean;

public class FileInfo {
    private String fileName;
    private String size;
    private String filePath;
    private int count;


    /**
     * Leaves size null, so getSize returns null until setSize is called.
     */
    public FileInfo(String fileName) {
        this.fileName = fileName;
    }

    public FileInfo(String fileName, String size) {
        this.fileName = fileName;
        this.size = size;
    }

    public String getSize() {
        return this.size;
    }

    /**
     * The lower-case f in getfileName and setfileName is the real method name that callers must
     * use.
     */
    public String getfileName() {
        return this.fileName;
    }


    public void setSize(String size) {
        this.size = size;
    }


    public void setfileName(String fileName) {
        this.fileName = fileName;
    }
}
