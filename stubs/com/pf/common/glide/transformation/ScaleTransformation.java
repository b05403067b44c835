// Stand-in for the maker's common library.
package com.pf.common.glide.transformation;

public class ScaleTransformation {
}
