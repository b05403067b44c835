// Stand-in for the maker's common library: a POST request with parameters and optional files.
package com.pf.common.utility;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class HttpRequest extends FormRequest {
    public HttpRequest(String url) {
        super(url);
    }

    public HttpRequest addFile(String name, File file, String mimeType, String fileName) {
        try {
            addFile(name, FileUtils.readFileToByteArray(file), mimeType, fileName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
