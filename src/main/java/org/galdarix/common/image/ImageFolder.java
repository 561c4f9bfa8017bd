/*
 * Holds a gallery folder's name, its optional cover image path and the image paths added to it, in
 * the order they were added.
 */
package org.galdarix.common.image;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of gallery images: its name, cover image and image paths.
 */
public class ImageFolder {

	private String name;

	private String topImagePath;

	/**
	 * Starts empty, so addChild works without setChilds; getChilds hands out this same list, so
	 * changes made through it show here.
	 */
	private List<String> childs = new ArrayList<String>();

	public ImageFolder(String name) {
		this.name = name;
	}

	public ImageFolder(String name, String topImagePath) {
		this.name = name;
		this.topImagePath = topImagePath;
	}

	public void addChild(String path) {
		childs.add(path);
	}

	public String getName() {
		return name;
	}

	public String getTopImagePath() {
		return topImagePath;
	}

	public void setTopImagePath(String topImagePath) {
		this.topImagePath = topImagePath;
	}

	public List<String> getChilds() {
		return childs;
	}

	public void setChilds(List<String> childs) {
		this.childs = childs;
	}
}
