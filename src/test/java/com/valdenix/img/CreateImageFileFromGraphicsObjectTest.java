/*
 * Runs the image generator's main and checks that it writes sixty numbered PNG files into a fixed
 * directory, then removes only the files and directories that the run added.
 */
package com.valdenix.img;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CreateImageFileFromGraphicsObjectTest
{
	@Test
	public void mainWritesSixtyColumnImages() throws Exception
	{
		File dir = new File("/opt/share/img");
		// hadParent is read before mkdirs, because mkdirs can create the parent as well; the
		// cleanup deletes the parent only when it was absent beforehand.
		boolean hadParent = dir.getParentFile().exists(), made = dir.mkdirs();
		try {
			CreateImageFileFromGraphicsObject.main(null);
			// %02d pads the number to two digits, so the names run from col01 to col60.
			for (int i = 1; i <= 60; i++)
				assertTrue(new File(dir, String.format("col%02d.png", i)).isFile());
			BufferedImage img = ImageIO.read(new File(dir, "col07.png"));
			assertEquals(170, img.getWidth());
			assertEquals(0xFFC800, img.getRGB(1, 1) & 0xFFFFFF);
		} finally {
			for (int i = 1; i <= 60; i++)
				new File(dir, String.format("col%02d.png", i)).delete();
			if (made)
				dir.delete();
			if (!hadParent)
				dir.getParentFile().delete();
		}
	}
}
