// Stand-in for the image-picker library, which no registry here serves: a picked image, known by its file path.
package com.esafirm.imagepicker.model;

public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
