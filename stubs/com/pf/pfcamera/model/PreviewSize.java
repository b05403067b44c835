// Stand-in for PreviewSize.
package com.pf.pfcamera.model;

public class PreviewSize {
}
