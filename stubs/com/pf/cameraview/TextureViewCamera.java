// Stand-in for TextureViewCamera.
package com.pf.cameraview;

public class TextureViewCamera {
}
