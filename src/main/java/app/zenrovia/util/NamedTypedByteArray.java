package app.zenrovia.util;

import retrofit.mime.TypedByteArray;

/**
 * Byte array body that also carries a file name, so a multipart part is sent as a file upload
 * (Content-Disposition with filename) rather than as a plain value.
 */
public class NamedTypedByteArray extends TypedByteArray {
    /**
     * Null leaves the part without a filename, so it is sent as a plain value.
     */
    private final String fileName;

    /**
     * The bytes are kept by reference. A null mime type is sent as "application/unknown", and null
     * bytes throw NullPointerException.
     */
    public NamedTypedByteArray(String fileName, String mimeType, byte[] bytes) {
        super(mimeType, bytes);
        // The mime type and bytes are handled by the parent constructor before the name is stored.
        this.fileName = fileName;
    }

    @Override
    public String fileName() {
        return fileName;
    }
}
