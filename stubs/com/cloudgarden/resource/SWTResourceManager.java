/*
 * Stand-in for the Jigloo SWT resource manager (com.cloudgarden.resource.SWTResourceManager), which
 * no package registry serves. Only the members that the program calls, written from those calls:
 * images, colours and fonts are made once and kept for the life of the program.
 */
package com.cloudgarden.resource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Object> resources = new HashMap<String, Object>();

	/**
	 * @param url a class path resource, such as "icons/file.gif"
	 * @return the image, loaded on the first call, or null when there is no such resource
	 */
	public static synchronized Image getImage(String url) {
		Image image = (Image) resources.get(url);
		if (image == null) {
			InputStream in = SWTResourceManager.class.getClassLoader().getResourceAsStream(url);
			if (in == null) {
				return null;
			}
			image = new Image(Display.getDefault(), in);
			resources.put(url, image);
		}
		return image;
	}

	public static synchronized Color getColor(int red, int green, int blue) {
		String key = "color:" + red + ',' + green + ',' + blue;
		Color color = (Color) resources.get(key);
		if (color == null) {
			color = new Color(Display.getDefault(), red, green, blue);
			resources.put(key, color);
		}
		return color;
	}

	public static synchronized Font getFont(String name, int size, int style) {
		String key = "font:" + name + ',' + size + ',' + style;
		Font font = (Font) resources.get(key);
		if (font == null) {
			font = new Font(Display.getDefault(), name, size, style);
			resources.put(key, font);
		}
		return font;
	}

	/**
	 * Draws the similarity, rounded to a whole number, in a small box.
	 */
	public static synchronized Image getImage(float similarity, Color outline, Color background, Font font, Color text) {
		String label = String.valueOf(Math.round(similarity));
		String key = "similarity:" + label + outline + background + font + text;
		Image image = (Image) resources.get(key);
		if (image == null) {
			GC gc = new GC(Display.getDefault());
			gc.setFont(font);
			Point size = gc.textExtent(label);
			gc.dispose();
			image = new Image(Display.getDefault(), size.x + 4, size.y + 2);
			gc = new GC(image);
			gc.setBackground(background);
			gc.fillRectangle(0, 0, size.x + 4, size.y + 2);
			gc.setForeground(outline);
			gc.drawRectangle(0, 0, size.x + 3, size.y + 1);
			gc.setFont(font);
			gc.setForeground(text);
			gc.drawText(label, 2, 1, true);
			gc.dispose();
			resources.put(key, image);
		}
		return image;
	}
}
