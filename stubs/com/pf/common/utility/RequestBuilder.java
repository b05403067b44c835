// Stand-in for the maker's common library: a POST request with parameters and optional files.
package com.pf.common.utility;

public class RequestBuilder extends FormRequest {
    public RequestBuilder(String url) {
        super(url);
    }
}
