// Stand-in for the maker's common library: a request whose parameters and files are sent as a POST
// body, form-encoded or, with files or a multipart content type, as multipart/form-data.
package com.pf.common.utility;

import com.pf.common.network.HttpBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class FormRequest extends UrlBuilder implements HttpBody {
    private static final class Part {
        final String name;
        final byte[] data;
        final String mimeType;
        final String fileName;

        Part(String name, byte[] data, String mimeType, String fileName) {
            this.name = name;
            this.data = data;
            this.mimeType = mimeType;
            this.fileName = fileName;
        }
    }

    private final List<Part> files = new ArrayList<>();
    private final String boundary = "----pf" + UUID.randomUUID().toString().replace("-", "");
    private String contentType;

    protected FormRequest(String url) {
        super(url);
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public FormRequest addFile(String name, byte[] data, String mimeType, String fileName) {
        files.add(new Part(name, data, mimeType, fileName));
        return this;
    }

    private boolean isMultipart() {
        return !files.isEmpty() || (contentType != null && contentType.startsWith("multipart/"));
    }

    @Override
    public String getContentType() {
        if (isMultipart()) {
            return "multipart/form-data; boundary=" + boundary;
        }
        return contentType != null ? contentType : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (!isMultipart()) {
            out.write(getQuery().getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (String[] p : getParams()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n");
        }
        for (Part f : files) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.name + "\"; filename=\""
                    + f.fileName + "\"\r\nContent-Type: " + f.mimeType + "\r\n\r\n");
            out.write(f.data);
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
