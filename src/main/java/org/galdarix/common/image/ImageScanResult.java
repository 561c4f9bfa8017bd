package org.galdarix.common.image;

import java.util.List;

/**
 * What ImageScanner found: every image path, and the folders holding them.
 */
public class ImageScanResult {

	private List<String> images;

	private List<ImageFolder> imageFolders;

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public List<ImageFolder> getImageFolders() {
		return imageFolders;
	}

	public void setImageFolders(List<ImageFolder> imageFolders) {
		this.imageFolders = imageFolders;
	}
}
